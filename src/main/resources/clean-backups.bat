@echo off
rem Deletes the old backup files below BACKUPS_FOLDER; a scheduled task runs this every hour.
"JAVA_EXE_PATH" "BACKUPS_FOLDER\CleanCloudFolders.java" "BACKUPS_FOLDER"
