/*
** audit_collector: returns the audit rows that no earlier call returned, for SybAuditCollector,
** which calls it as {?=call audit_collector()} in sybsecurity.
**
** Install:  isql -U sa -S SERVER -i sql/audit_collector.sql
**
** Result: one result set of the 16 columns that SybAuditCollector reads, in this order, from the
** audit tables sysaudits_01 ... sysaudits_08 that exist, ordered so that the rows of one event
** stand together with their sequence 1, 2, ...; return status 0.
**
** State: audit_collector_seen holds the key columns of the rows returned at the latest event time,
** so a later call returns what is newer, and what arrived since at that same time.
*/
use sybsecurity
go

if object_id('audit_collector_seen') is null
	create table audit_collector_seen
	(
		eventtime datetime not null,
		spid      int      not null,
		event     int      not null,
		eventmod  int      not null,
		sequence  int      not null,
		suid      int      not null
	)
go

if object_id('audit_collector') is not null
	drop procedure audit_collector
go

create procedure audit_collector
as
begin
	declare @i int, @tab varchar(30), @sql varchar(1024), @latest datetime

	create table #rows
	(
		event_name varchar(255) null,
		event      int          null,
		eventmod   int          null,
		spid       int          null,
		eventtime  datetime     null,
		sequence   int          null,
		suid       int          null,
		dbid       int          null,
		objid      int          null,
		xactid     binary(6)    null,
		loginname  varchar(255) null,
		dbname     varchar(255) null,
		objname    varchar(255) null,
		objowner   varchar(255) null,
		extrainfo  varchar(255) null,
		nodeid     int          null
	)

	/* the rows of every audit table, from the latest event time returned on */
	select @i = 1
	while @i <= 8
	begin
		select @tab = 'sysaudits_0' + convert(varchar(1), @i)
		if object_id(@tab) is not null
		begin
			select @sql = 'insert #rows select audit_event_name(event), event, eventmod, spid, eventtime, sequence, suid, dbid, objid, xactid, loginname, dbname, objname, objowner, extrainfo, nodeid from ' + @tab
				+ ' where not exists (select 1 from audit_collector_seen) or eventtime >= (select max(eventtime) from audit_collector_seen)'
			exec (@sql)
		end
		select @i = @i + 1
	end

	/* less those already returned */
	select r.* into #new
	from #rows r
	where not exists (select 1 from audit_collector_seen s
	                  where s.eventtime = r.eventtime and s.spid = r.spid and s.event = r.event
	                    and s.eventmod = r.eventmod and s.sequence = r.sequence and s.suid = r.suid)

	select event_name, event, eventmod, spid, eventtime, sequence, suid, dbid, objid, xactid, loginname, dbname, objname, objowner, extrainfo, nodeid
	from #new
	order by eventtime, spid, event, eventmod, sequence

	/* remember what was returned at the latest event time */
	insert audit_collector_seen (eventtime, spid, event, eventmod, sequence, suid)
	select eventtime, spid, event, eventmod, sequence, suid from #new

	select @latest = max(eventtime) from audit_collector_seen
	delete audit_collector_seen where eventtime < @latest

	return 0
end
go
