#!/usr/bin/env bash
# Runs example/SlideSummary.java on a folder of layer files; with no folder, on the sample slide:
# the dumps in src/test/resources turned into DICOM files by dcmtk's dump2dcm in a temporary
# folder. Build the library first (mvn -B verify).
set -euo pipefail
folder=${1:+$(realpath -m "$1")}
cd "$(dirname "$0")/.."
if [ -z "$folder" ]; then
    folder=$(mktemp -d)
    for dump in src/test/resources/*.dump; do
        dump2dcm "$dump" "$folder/$(basename "$dump" .dump).dcm"
    done
fi
mvn -q -B dependency:build-classpath -Dmdep.outputFile=target/classpath.txt > target/classpath.log 2>&1 || { cat target/classpath.log >&2; exit 1; }
java -cp "target/classes:$(cat target/classpath.txt)" example/SlideSummary.java "$folder"
