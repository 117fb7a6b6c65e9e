#!/usr/bin/env bash
# Installs MariaDB and Redis from Debian's packages where missing, starts them and the DingTalk
# stand-in (stubs/dingtalk), and creates the databases crm_auth and crm_auth_test for user crm/crm.
set -euo pipefail
cd "$(dirname "$0")/.."
if ! command -v mariadbd >/dev/null || ! command -v redis-server >/dev/null; then
    apt-get update -qq
    DEBIAN_FRONTEND=noninteractive apt-get install -y -qq mariadb-server redis-server >/dev/null
fi
if ! mariadb-admin ping >/dev/null 2>&1; then
    mkdir -p /run/mysqld && chown mysql:mysql /run/mysqld
    (mysqld_safe >/dev/null 2>&1 &)
    for _ in $(seq 60); do mariadb-admin ping >/dev/null 2>&1 && break; sleep 1; done
fi
redis-cli ping >/dev/null 2>&1 || redis-server --daemonize yes --dir /var/lib/redis >/dev/null
mariadb -e "CREATE DATABASE IF NOT EXISTS crm_auth DEFAULT CHARSET utf8mb4;
  CREATE DATABASE IF NOT EXISTS crm_auth_test DEFAULT CHARSET utf8mb4;
  CREATE USER IF NOT EXISTS 'crm'@'localhost' IDENTIFIED BY 'crm';
  GRANT ALL ON crm_auth.* TO 'crm'@'localhost';
  GRANT ALL ON crm_auth_test.* TO 'crm'@'localhost';"
port=${DINGTALK_STUB_PORT:-18080}
if ! (exec 3<>/dev/tcp/127.0.0.1/"$port") 2>/dev/null; then
    nohup java stubs/dingtalk/DingTalkStub.java "$port" >/tmp/dingtalk-stub.log 2>&1 &
    for _ in $(seq 60); do (exec 3<>/dev/tcp/127.0.0.1/"$port") 2>/dev/null && break; sleep 1; done
fi
redis-cli ping >/dev/null && mariadb-admin ping >/dev/null && (exec 3<>/dev/tcp/127.0.0.1/"$port")
