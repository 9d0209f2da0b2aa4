#!/bin/sh
# Installs and starts what JavaPrinter needs on this machine: Firebird with the sample database,
# and CUPS with cups-pdf queues that stand in for the restaurant's printers. Run as root; can run again.
set -e
cd "$(dirname "$0")"
apt-get update
DEBIAN_FRONTEND=noninteractive apt-get install -y firebird3.0-server cups cups-bsd printer-driver-cups-pdf poppler-utils

export ISC_USER=SYSDBA ISC_PASSWORD='<DB_PASSWORD>'
service firebird3.0 stop || true
echo "alter user SYSDBA password '$ISC_PASSWORD';" | isql-fb /var/lib/firebird/3.0/system/security3.fdb
service firebird3.0 start
. ./.env
[ -f "$FIREBIRD_BASE" ] || isql-fb -q -i schema.sql

# cups-pdf names each PDF after its job, job_ID-title.pdf, in the printing user's ~/PDF.
sed -i 's/^#Label 0/Label 1/' /etc/cups/cups-pdf.conf
service cups start
for p in $(sed -n 's/^\[impressora_[a-z]*\]=//p' config.ini) padrao; do
  lpadmin -p "$p" -E -v cups-pdf:/ -P /usr/share/ppd/cups-pdf/CUPS-PDF_noopt.ppd
done
lpadmin -d padrao
