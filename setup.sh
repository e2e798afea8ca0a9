#!/bin/bash
# Installs the programs the library drives, from Debian's packages (run as root), and builds the
# stand-in for picard-tools 1.16's ViewSam.jar into ~/bin/picard-tools-1.16/.
set -e
export DEBIAN_FRONTEND=noninteractive
cd "$(dirname "$0")"
apt-get update
apt-get install -y bowtie samtools picard-tools
build=$(mktemp -d)
javac -cp /usr/share/java/picard.jar -d "$build" stubs/ViewSam.java
printf 'Main-Class: ViewSam\nClass-Path: /usr/share/java/picard.jar\n' > "$build/manifest"
mkdir -p ~/bin/picard-tools-1.16
jar cfm ~/bin/picard-tools-1.16/ViewSam.jar "$build/manifest" -C "$build" ViewSam.class
rm -rf "$build"
