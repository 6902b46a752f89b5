#!/usr/bin/env bash
# Starts the Eclipse 4.26 IDE workbench from Debian's packages with the built plug-in, on $DISPLAY.
# Usage: ./start-eclipse.sh [workspace]   (default org.dorrator.foprocessor/target/workspace)
# The configuration and the wrapper bundles that Debian lacks are made anew in target/eclipse.
set -eu
target=$(cd "$(dirname "$0")/org.dorrator.foprocessor/target" && pwd)
workspace=$(mkdir -p "${1:-$target/workspace}" && cd "${1:-$target/workspace}" && pwd)
gen=$target/eclipse
rm -rf "$gen" && mkdir -p "$gen/configuration"
bundles=()

# wrap NAME VERSION JARS EXPORTS [HEADER]: a folder bundle over jars in /usr/share/java
wrap() {
	mkdir -p "$gen/$1/META-INF"
	printf 'Manifest-Version: 1.0\nBundle-ManifestVersion: 2\nBundle-SymbolicName: %s\nBundle-Version: %s\nBundle-ClassPath: %s\nExport-Package: %s\n%s' \
		"$1" "$2" "$3" "$4" "${5:-}" >"$gen/$1/META-INF/MANIFEST.MF"
	bundles+=("reference:file:$gen/$1")
}
# packages JAR...: the packages that hold classes, one a line
packages() { for jar; do unzip -Z1 "$jar"; done | grep '\.class$' | sed 's#/[^/]*$##' | sort -u | tr / .; }

swt=/usr/share/java/org.eclipse.swt.jar
wrap org.eclipse.swt 3.122.0 "external:$swt" "$(packages $swt | paste -sd, -)" $'Eclipse-ExtensibleAPI: true\n'
cmpn=/usr/share/java/osgi.cmpn.jar
wrap org.osgi.service.prefs 1.1.2 "external:$cmpn" 'org.osgi.service.prefs;version="1.1.1"'
wrap org.osgi.service.event 1.4.1 "external:$cmpn" 'org.osgi.service.event;version="1.4.0"' $'Import-Package: org.osgi.framework\n'
wrap org.osgi.util.promise 1.1.1 "external:$cmpn" 'org.osgi.util.promise;version="1.1.0",org.osgi.util.function;version="1.1.0"'
bc="$(readlink -f /usr/share/java/bcpg.jar) $(readlink -f /usr/share/java/bcprov.jar)"
wrap org.bouncycastle.wrapped 1.72.0 "external:${bc% *},external:${bc#* }" \
	"$(packages $bc | sed 's/$/;version="1.72.0"/' | paste -sd, -)"

for jar in /usr/lib/eclipse/plugins/*.jar; do
	case $(basename "$jar") in
	org.eclipse.osgi_* | org.eclipse.equinox.launcher_* | org.eclipse.osgi.services_*) ;;
	org.eclipse.core.runtime_*) bundles+=("reference:file:$jar@start") ;;
	org.eclipse.equinox.common_* | org.eclipse.equinox.event_*) bundles+=("reference:file:$jar@2:start") ;;
	*) bundles+=("reference:file:$jar") ;;
	esac
done
bundles+=("reference:file:$(readlink -f /usr/share/java/org.apache.felix.scr.jar)@2:start")
for name in icu4j xml-apis-ext batik-css batik-util batik-gui-util batik-i18n commons-jxpath \
	atinject-jsr330-api geronimo-annotation-1.3-spec jna jna-platform xz servlet-api; do
	bundles+=("reference:file:$(readlink -f /usr/share/java/$name.jar)")
done
bundles+=("reference:file:$(ls "$target"/org.dorrator.foprocessor-*.jar)")

echo 'org.eclipse.urischeme/skipAutoRegistration=true' >"$gen/customization.ini"
cat >"$gen/configuration/config.ini" <<INI
osgi.bundles=$(IFS=,; echo "${bundles[*]}")
osgi.bundles.defaultStartLevel=4
eclipse.application=org.eclipse.ui.ide.workbench
eclipse.pluginCustomization=$gen/customization.ini
INI
exec java -jar /usr/lib/eclipse/plugins/org.eclipse.osgi_*.jar -configuration "$gen/configuration" -data "$workspace" -consoleLog
