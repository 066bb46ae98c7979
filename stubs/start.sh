#!/usr/bin/env bash
# Starts the program with the stand-ins, all inside the car network namespace lynk-car
# (stubs/carnet.sh): the cloud stand-in on 127.0.0.1:54321 with the user driver1@lynk.test
# (password secret1), the car stand-in on the gateway 10.77.0.1:5555 (pairing port 37099, code
# 123456), then the program on $DISPLAY. It ends what it started when the program closes.
# Environment: CAR_VIN (default L6T79C1E0PN123456); CAR_VIN_AT, where the car holds it:
# getprop:KEY (default getprop:persist.vehicle.vin), settings:NAMESPACE/KEY, car_service or none.
set -e
cd "$(dirname "$0")/.."
mvn -q -DskipTests compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
cp="target/classes:$(cat target/classpath.txt)"
ns=lynk-car
stubs/carnet.sh $ns
trap 'kill $(jobs -p) 2>/dev/null; wait; ip netns del $ns' EXIT
# A stand-in APK: a zip whose manifest names the store's package.
mkdir -p target/standin-apk
echo '<manifest package="store.stefano.appstore"/>' > target/standin-apk/AndroidManifest.xml
(cd target/standin-apk && jar cf ../lynkstore-standin.apk AndroidManifest.xml)
ip netns exec $ns java -cp "$cp" stubs.CloudStandIn --port 54321 --key local-anon-key --jwt-secret local-jwt-secret \
    --user driver1@lynk.test:secret1 --store-version 2.1 --store-code 42 --apk target/lynkstore-standin.apk &
vin_at=${CAR_VIN_AT:-getprop:persist.vehicle.vin}
vin=(); [ "$vin_at" = none ] || vin=(--vin "${CAR_VIN:-L6T79C1E0PN123456}" --vin-at "$vin_at")
ip netns exec $ns java -cp "$cp" stubs.CarStandIn --host 10.77.0.1 --port 5555 --user 10 --passenger "${vin[@]}" \
    --pair-port 37099 --pair-code 123456 &
sleep 2
SUPABASE_URL=http://127.0.0.1:54321 SUPABASE_ANON_KEY=local-anon-key SUPABASE_EMAIL_DOMAIN=lynk.test \
    ip netns exec $ns java -Dskiko.data.path=target/skiko -cp "$cp" store.stefano.lynkinstaller.MainKt
