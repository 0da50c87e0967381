#!/usr/bin/env bash
# Builds the MIDlet, starts the payment gateway stand-in on this machine, then the MIDlet in
# MicroEmulator (HOST=Headless for no window). Its JVM reaches the gateway through its proxy setting.
set -e
cd "$(dirname "$0")"
PORT=${GATEWAY_PORT:-18089}
mvn -q -DskipTests package dependency:build-classpath -Dmdep.outputFile=target/cp.txt
java stubs/gateway/Gateway.java "$PORT" "${START_BALANCE:-1000.00}" target/wallet-midlet-1.0.0.jar &
trap 'kill $!' EXIT
sleep 3
java -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort="$PORT" -Dsms.log=target/sms.log \
    -cp "target/classes:$(cat target/cp.txt)" "org.microemu.app.${HOST:-Main}" \
    --appclassloader system --rms file WalletMidlet --propertiesjad src/main/jad/WalletMidlet.jad
