#!/usr/bin/env bash
# Builds GDAL's JNI library (libgdalalljni.so) from Debian's GDAL source, for the org.gdal jar
# from Maven Central, and installs it in /usr/lib/jni. Runs as root; does nothing when installed.
set -euo pipefail
[ -f /usr/lib/jni/libgdalalljni.so ] && exit 0
apt-get update
apt-get install -y libgdal-dev swig netcdf-bin gdal-bin
sed 's/^Types: deb$/Types: deb-src/' /etc/apt/sources.list.d/debian.sources > /etc/apt/sources.list.d/debian-src.sources
apt-get update
work=$(mktemp -d)
cd "$work"
apt-get source --download-only gdal
tar -xf gdal_*.orig.tar.* --wildcards --no-wildcards-match-slash --strip-components=1 \
	'*/swig/*' '*/gcore/*.h' '*/port/*.h' '*/ogr/*.h' '*/alg/*.h' '*/apps/*.h'
java_home=$(dirname "$(dirname "$(readlink -f "$(which javac)")")")
cd swig/java
mkdir -p out
swig -Wall -I../include -I../include/java -outdir out -package org.gdal.gdalconst -java \
	-o out/gdalconst_wrap.c ../include/gdalconst.i
for name in gdal ogr osr
do
	swig -Wall -c++ -I../include -I../include/java -I../../gcore -I../../port -I../../ogr -I../../alg \
		-I../../apps -outdir out -package "org.gdal.$name" -java -o "out/${name}_wrap.cpp" "../include/$name.i"
done
flags="-O2 -fPIC -I$java_home/include -I$java_home/include/linux -I/usr/include/gdal"
gcc $flags -c out/gdalconst_wrap.c -o out/gdalconst_wrap.o
for name in gdal ogr osr
do
	g++ $flags -c "out/${name}_wrap.cpp" -o "out/${name}_wrap.o"
done
g++ -shared -o out/libgdalalljni.so out/*.o -lgdal
install -D -m 644 out/libgdalalljni.so /usr/lib/jni/libgdalalljni.so
rm -rf "$work"
