#!/usr/bin/env bash
# STAND-IN del modulo GPIO (un dispositivo, che qui non viene ricostruito).
# Risponde a ogni comando {cmd:N} su to/<albero>/gpio/<OUT> con l'evento {event:N}
# su from/<albero>/gpio/<OUT>, come farebbe l'uscita vera, per ogni albero di due livelli.
# Usa mosquitto_sub e mosquitto_pub di Debian (mosquitto-clients). Uso: bash stubs/gpio.sh [host]
HOST=${1:-localhost}
mosquitto_sub -h "$HOST" -t 'to/+/+/gpio/+' -v | while read -r topic messaggio; do
    if [[ $messaggio =~ cmd\"?:\ *([0-9]+) ]]; then
        mosquitto_pub -h "$HOST" -t "from/${topic#to/}" -m "{event:${BASH_REMATCH[1]}}"
    fi
done
