#!/usr/bin/env bash
# Starts MC in Jetty on port 8080 (MC_PORT to change it). SqlHelper finds db/mc/ in the parent of
# the working directory, so this runs from bin/.
cd "$(dirname "$0")" || exit 1
exec mvn -B -f ../pom.xml jetty:run \
    -Djetty.http.port="${MC_PORT:-8080}" \
    -DclusterName="${MC_CLUSTER:-mc}" \
    -DconfigUrl="${MC_CONFIG_URL:-127.0.0.1:2181}" \
    -DisRunningInsideContainer=true \
    ${MC_PATCH_FILE:+-Dmc.patch.file="$MC_PATCH_FILE"} \
    ${MC_VERSION:+-Dmc.version="$MC_VERSION"} \
    "$@"
