#!/usr/bin/env bash
# Stand-in for Tomcat's bin\version.bat on Linux: like the real one, it runs Tomcat's ServerInfo
# from lib/catalina.jar with the java.exe of JAVA_HOME.
home="$(cd "$(dirname "$0")/.." && pwd)"
exec "$JAVA_HOME/bin/java.exe" -cp "$home/lib/catalina.jar" org.apache.catalina.util.ServerInfo
