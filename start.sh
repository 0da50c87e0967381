#!/usr/bin/env bash
# Builds the MIDlet, starts the payment gateway stand-in on this machine unless it already runs
# (it keeps its agents in memory, so it stays up across starts of the MIDlet), then the MIDlet in
# MicroEmulator (HOST=Headless for no window). Its JVM reaches the gateway through its proxy setting.
set -e
cd "$(dirname "$0")"
PORT=${GATEWAY_PORT:-18089}
mvn -q -DskipTests package dependency:build-classpath -Dmdep.outputFile=target/cp.txt
if ! (exec 3<>"/dev/tcp/127.0.0.1/$PORT") 2>/dev/null; then
    java stubs/gateway/Gateway.java "$PORT" "${START_BALANCE:-1000.00}" target/wallet-midlet-1.0.0.jar \
        > target/gateway.log 2>&1 &
    sleep 3
fi
java -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort="$PORT" -Dsms.log=target/sms.log \
    -cp "target/classes:$(cat target/cp.txt)" "org.microemu.app.${HOST:-Main}" \
    --appclassloader system --rms file WalletMidlet --propertiesjad src/main/jad/WalletMidlet.jad
