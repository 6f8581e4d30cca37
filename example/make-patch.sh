#!/usr/bin/env bash
# Makes a signed patch package for the example app, as a release build's tooling would:
#   bash example/make-patch.sh <patch id> <output folder>   ->  <output folder>/<patch id>.zip
# It signs with example-signing-key.pem beside it, a key for trying the example only.
set -euo pipefail
id=$1
out=$(realpath -m "$2")
key=$(realpath "$(dirname "$0")/example-signing-key.pem")
cd "$(mktemp -d)"
prefix=assets/hot_update/$id/flutter_assets
mkdir -p "$prefix"
printf 'code of %s' "$id" > libapp.so
printf 'assets of %s' "$id" > "$prefix/AssetManifest.bin"
printf '{"patchId":"%s"}' "$id" > "$prefix/.hot_update_identity.json"
payload=(libapp.so "$prefix/AssetManifest.bin" "$prefix/.hot_update_identity.json")
files=$(for f in "${payload[@]}"; do
  printf '"%s":{"size":%d,"sha256":"%s"},' "$f" "$(stat -c %s "$f")" "$(sha256sum "$f" | cut -d' ' -f1)"
done)
cat > manifest.json <<JSON
{"schemaVersion":2,"id":"$id","keyId":"example","baseBuild":"example-1","engineRevision":"engine-1",
"frameworkRevision":"framework-1","abi":"arm64-v8a","assetsPrefix":"${prefix#assets/}","files":{${files%,}}}
JSON
openssl dgst -sha256 -sign "$key" -out manifest.sig manifest.json
mkdir -p "$out"
rm -f "$out/$id.zip"
zip -q -D -X "$out/$id.zip" manifest.json manifest.sig "${payload[@]}"
echo "$out/$id.zip"
