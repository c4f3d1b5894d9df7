-- SQL Server Agent job "DB_NAME Differential Backup": a differential backup of DB_NAME every hour,
-- starting TODAY_DATE, into DIFF_BACKUP_FOLDER as DB_NAME_diff_<date>_<time>.bak
USE [msdb];
DECLARE @database sysname = N'DB_NAME';
DECLARE @folder nvarchar(400) = N'DIFF_BACKUP_FOLDER';
DECLARE @job sysname = @database + N' Differential Backup';
DECLARE @command nvarchar(max) = N'DECLARE @file nvarchar(500) = N''' + @folder + N'\' + @database
    + N'_diff_'' + FORMAT(GETDATE(), ''yyyyMMdd_HHmm'') + N''.bak'';' + CHAR(13) + CHAR(10)
    + N'BACKUP DATABASE ' + QUOTENAME(@database) + N' TO DISK = @file WITH DIFFERENTIAL, COMPRESSION, CHECKSUM;';
IF EXISTS (SELECT 1 FROM msdb.dbo.sysjobs WHERE name = @job)
    EXEC msdb.dbo.sp_delete_job @job_name = @job;
EXEC msdb.dbo.sp_add_job @job_name = @job;
EXEC msdb.dbo.sp_add_jobstep @job_name = @job, @step_name = N'Differential Backup', @subsystem = N'TSQL',
    @database_name = N'master', @command = @command;
EXEC msdb.dbo.sp_add_jobschedule @job_name = @job, @name = N'Every hour', @freq_type = 4,
    @freq_interval = 1, @freq_subday_type = 8, @freq_subday_interval = 1, @active_start_date = TODAY_DATE;
EXEC msdb.dbo.sp_add_jobserver @job_name = @job;
GO
