-- SQL Server Agent job "DB_NAME Full Backup": a full backup of DB_NAME every night at 01:00,
-- starting TODAY_DATE, into FULL_BACKUP_FOLDER as DB_NAME_full_<date>_<time>.bak
USE [msdb];
DECLARE @database sysname = N'DB_NAME';
DECLARE @folder nvarchar(400) = N'FULL_BACKUP_FOLDER';
DECLARE @job sysname = @database + N' Full Backup';
DECLARE @command nvarchar(max) = N'DECLARE @file nvarchar(500) = N''' + @folder + N'\' + @database
    + N'_full_'' + FORMAT(GETDATE(), ''yyyyMMdd_HHmm'') + N''.bak'';' + CHAR(13) + CHAR(10)
    + N'BACKUP DATABASE ' + QUOTENAME(@database) + N' TO DISK = @file WITH COMPRESSION, CHECKSUM;';
IF EXISTS (SELECT 1 FROM msdb.dbo.sysjobs WHERE name = @job)
    EXEC msdb.dbo.sp_delete_job @job_name = @job;
EXEC msdb.dbo.sp_add_job @job_name = @job;
EXEC msdb.dbo.sp_add_jobstep @job_name = @job, @step_name = N'Full Backup', @subsystem = N'TSQL',
    @database_name = N'master', @command = @command;
EXEC msdb.dbo.sp_add_jobschedule @job_name = @job, @name = N'Every night', @freq_type = 4,
    @freq_interval = 1, @active_start_date = TODAY_DATE, @active_start_time = 10000;
EXEC msdb.dbo.sp_add_jobserver @job_name = @job;
GO
