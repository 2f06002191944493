-- Stand-in for the host program's database tables (only the tables and columns the code uses).
-- Run by H2 on every connection (INIT=RUNSCRIPT), so everything here is idempotent.
-- Ids are <table>id (the library draws them from <table>seq); rowstamp comes from MAXSEQ.

create sequence if not exists maxseq;
create sequence if not exists plusabdirunidseq;
create sequence if not exists plusacmpathseq;
create sequence if not exists plusacmstepseq;
create sequence if not exists plusaantranseq;
create sequence if not exists plusaanbdistatusseq;
create sequence if not exists plusanbdimappingseq;
create sequence if not exists plusasaonoffseq;
create sequence if not exists plusasaeiconfigseq;
create sequence if not exists plusaassettimesinceseq;
create sequence if not exists longdescriptionseq;
create sequence if not exists maxasyncjobseq;
create sequence if not exists maxasyncjobparamseq;
create sequence if not exists itemseq;
create sequence if not exists plusacacatseq;

create table if not exists dummy_table (dummy integer);
insert into dummy_table select 1 from dual where not exists (select 1 from dummy_table);

-- the service's working tables

create table if not exists plusaantran (
  plusaantranid bigint primary key,
  rowstamp bigint default next value for maxseq on update next value for maxseq,
  assetid bigint, siteid varchar(254), orgid varchar(254), status varchar(254), priority integer,
  topassetid bigint, topassetnum varchar(254), assetnum varchar(254), changedate timestamp,
  createddate timestamp, createdby varchar(254), startdate timestamp, enddate timestamp,
  servername varchar(254), hasld integer, langcode varchar(254), percentcomp double, timetaken double,
  tenantid integer default 0);

create table if not exists plusaanbdistatus (
  plusaanbdistatusid bigint primary key,
  rowstamp bigint default next value for maxseq on update next value for maxseq,
  narrative varchar(254), assetid bigint, siteid varchar(254), orgid varchar(254),
  tenantid integer default 0, currentconfig integer, inactivetime timestamp, modelid bigint,
  configid bigint, revision integer, status varchar(254), holdrevision integer, statusedtime timestamp,
  updatedtime timestamp);

create table if not exists plusanbdimapping (
  plusanbdimappingid bigint primary key,
  runid bigint, seq varchar(254), map varchar(254), modelid bigint, configid bigint, pathid bigint,
  pmuid bigint, tenantid integer default 0, catid bigint, buildid bigint, label varchar(254),
  position varchar(254), name varchar(254), lcn varchar(254), serial varchar(254), part varchar(254),
  item varchar(254), narrative varchar(4000), assetid bigint, orgid varchar(254), siteid varchar(254),
  currentconfig integer, workorderid bigint, indicator varchar(254), activetime timestamp,
  inactivetime timestamp, updatedtime timestamp);

create table if not exists plusasaonoff (
  plusasaonoffid bigint primary key,
  rowstamp bigint default next value for maxseq on update next value for maxseq,
  assetid bigint, parentassetid bigint, siteid varchar(254), orgid varchar(254), lcn varchar(254),
  alc varchar(254), label varchar(254), position varchar(254), name varchar(254), ontime timestamp,
  offtime timestamp, type varchar(254), nontracked integer default 0, nonserialized integer default 0,
  software integer default 0, curtopasset bigint, tenantid integer default 0);

create table if not exists plusasaeiconfig (
  plusasaeiconfigid bigint primary key,
  rowstamp bigint default next value for maxseq on update next value for maxseq,
  modelid bigint, configid bigint, revisionid bigint, assetid bigint, siteid varchar(254),
  orgid varchar(254), assetnum varchar(254), ontime timestamp, offtime timestamp, isprimary integer,
  isinitial integer, personid varchar(254), transtime timestamp, tenantid integer default 0,
  commentstext varchar(254));

create table if not exists plusaassettimesince (
  plusaassettimesinceid bigint primary key,
  assetnum varchar(254), assetid bigint, siteid varchar(254), orgid varchar(254),
  metername varchar(254), sincelastrepair double, sincelastoverhaul double, sincelastinspect double,
  sincelastinspect2 double, sinceinstall double, lifetodate double, tenantid integer default 0);

create table if not exists plusalfevent (
  plusalfeventid bigint primary key,
  rowstamp bigint default next value for maxseq on update next value for maxseq,
  assetid bigint, siteid varchar(254), pmuid bigint, pmmeterid bigint, meterid bigint,
  workorderid bigint, activedate timestamp, duecountoffset double, inactivedate timestamp,
  activedatereviewed integer default 0, v8update integer default 0, p_left double, p_duecount double,
  p_enditemduecount double, calcduedate timestamp, dateduecalc timestamp, tenantid integer default 0);

create table if not exists longdescription (
  longdescriptionid bigint primary key,
  ldkey bigint, ldownertable varchar(254), ldownercol varchar(254), ldtext varchar(1000000),
  langcode varchar(254), contentuid varchar(254));

create table if not exists maxasyncjob (
  maxasyncjobid bigint primary key,
  jobnum varchar(254), jobname varchar(254), description varchar(254), runimmediately integer,
  objectname varchar(254), classname varchar(254), userid varchar(254), locale varchar(254),
  status varchar(254), retry integer, statusdate timestamp, serverhost varchar(254),
  servername varchar(254), email integer, submittime timestamp, whereclause varchar(4000),
  plusaassetid bigint, plusasiteid varchar(254), tenantid integer default 0);

create table if not exists maxasyncjobparam (
  maxasyncjobparamid bigint primary key,
  jobnum varchar(254), name varchar(254), value varchar(4000), maxtype varchar(254),
  tenantid integer default 0);

create table if not exists maxasyncjobmsg (
  jobnum varchar(254));

-- host reference tables

create table if not exists synonymdomain (
  domainid varchar(254), value varchar(254), maxvalue varchar(254), description varchar(254),
  tenantid integer default 0);

create table if not exists maxmessages (
  msgkey varchar(254), msggroup varchar(254), value varchar(1000));

create table if not exists maxtable (
  tablename varchar(254), trigroot varchar(254));

create table if not exists maxsequence (
  sequencename varchar(254), maxreserved bigint, tbname varchar(254), name varchar(254));

-- host business tables

create table if not exists asset (
  assetuid bigint primary key,
  rowstamp bigint default next value for maxseq on update next value for maxseq,
  assetid bigint, siteid varchar(254), orgid varchar(254), assetnum varchar(254),
  tenantid integer default 0, plusaconfigid bigint default 0, plusamodelid bigint,
  plusarevisionid bigint, plusacatid bigint, plusareg varchar(254), serialnum varchar(254),
  plusalastrepairdate timestamp, itemsetid varchar(254), moved integer default 0, itemnum varchar(254),
  description varchar(254), status varchar(254));

create table if not exists assetmeter (
  assetmeterid bigint primary key,
  rowstamp bigint default next value for maxseq on update next value for maxseq,
  assetnum varchar(254), siteid varchar(254), tenantid integer default 0, metername varchar(254),
  active integer default 1, plusaanchordate timestamp, plusaanchorcount double, average double,
  sincelastrepair double, sincelastoverhaul double, sincelastinspect double,
  plusasincelastinspect2 double, plusalastrepresetdate timestamp, plusalastovhresetdate timestamp,
  plusalastinspresetdate timestamp, plusalastinsp2resetdate timestamp);

create table if not exists meterreading (
  meterreadingid bigint primary key,
  rowstamp bigint default next value for maxseq on update next value for maxseq,
  readingtype varchar(254), delta double, reading double, readingdate timestamp, assetnum varchar(254),
  siteid varchar(254), tenantid integer default 0, metername varchar(254));

create table if not exists meter (
  meterid bigint primary key,
  metername varchar(254));

create table if not exists pm (
  pmuid bigint primary key,
  rowstamp bigint default next value for maxseq on update next value for maxseq,
  pmnum varchar(254), assetnum varchar(254), siteid varchar(254), orgid varchar(254),
  tenantid integer default 0, status varchar(254), frequency integer, frequnit varchar(254),
  masterpm varchar(254), plusaintaction varchar(254), plusaawfrequnit varchar(254),
  plusaalertint double, plusawarnint double, plusadoldeadline integer, plusampmrevisionnum integer,
  overridemasterupd integer, plusatrid bigint, plusatreventid bigint, worktype varchar(254),
  usetargetdate integer, plusameterestdate timestamp, plusastopdate timestamp, plusasofttask integer,
  plusmshlife integer, plusawolgroup varchar(254), changedate timestamp);

create table if not exists pmmeter (
  pmmeterid bigint primary key,
  rowstamp bigint default next value for maxseq on update next value for maxseq,
  pmnum varchar(254), assetnum varchar(254), siteid varchar(254), tenantid integer default 0,
  metername varchar(254), frequency double, plusaalertint double, plusawarnint double);

create table if not exists pmforecast (
  newdate timestamp, pmnum varchar(254), siteid varchar(254), tenantid integer default 0,
  forecastdate timestamp);

create table if not exists masterpm (
  masterpmid bigint primary key,
  rowstamp bigint default next value for maxseq on update next value for maxseq,
  masterpmnum varchar(254), plusarevisionnum integer, plusaintaction varchar(254),
  plusastatus varchar(254));

create table if not exists worktype (
  type varchar(254), worktype varchar(254), orgid varchar(254));

create table if not exists workorder (
  workorderid bigint primary key,
  rowstamp bigint default next value for maxseq on update next value for maxseq,
  wonum varchar(254), assetnum varchar(254), siteid varchar(254), orgid varchar(254),
  tenantid integer default 0, status varchar(254), schedfinish timestamp, targstartdate timestamp,
  reportdate timestamp, plusareferenceid varchar(254), pmnum varchar(254),
  plusaispmrev integer default 0, jpnum varchar(254), pluscjprevnum integer,
  plusaisjprev integer default 0, plusmiswbvarwo integer default 0);

create table if not exists jobplan (
  jobplanid bigint primary key,
  rowstamp bigint default next value for maxseq on update next value for maxseq,
  jpnum varchar(254), pluscrevnum integer, orgid varchar(254), siteid varchar(254),
  status varchar(254));

create table if not exists ticket (
  ticketid bigint primary key,
  rowstamp bigint default next value for maxseq on update next value for maxseq,
  assetnum varchar(254), siteid varchar(254), plusastatus varchar(254), tenantid integer default 0,
  actualfinish timestamp);

create table if not exists item (
  itemid bigint primary key,
  itemnum varchar(254), itemsetid varchar(254), description varchar(254), rotating integer,
  lottype varchar(254), externalrefid varchar(254), itemtype varchar(254), langcode varchar(254),
  status varchar(254));

-- configuration-management tables

create table if not exists plusacacat (
  plusacacatid bigint primary key,
  item varchar(254), part varchar(254), rev varchar(254), description varchar(254), itemid bigint,
  companiesid bigint, serialformat varchar(254), cyclesperday integer, itemsetid varchar(254),
  langcode varchar(254), tenantid integer default 0);

create table if not exists plusacacatsr (
  plusacacatsrid bigint primary key,
  rowstamp bigint default next value for maxseq on update next value for maxseq,
  srexpression varchar(1000));

create table if not exists plusacaxmasterpm (
  plusacaxmasterpmid bigint primary key,
  rowstamp bigint default next value for maxseq on update next value for maxseq,
  catid bigint, masterpmid bigint);

create table if not exists plusacmmodel (
  plusacmmodelid bigint primary key,
  rowstamp bigint default next value for maxseq on update next value for maxseq,
  model varchar(254), itemsetid varchar(254), lcnstructure varchar(254), installable integer,
  labelsystem varchar(254), mel integer, validatetr integer, tenantid integer default 0,
  plusmisweibal integer);

create table if not exists plusacmbuild (
  plusacmbuildid bigint primary key,
  rowstamp bigint default next value for maxseq on update next value for maxseq,
  modelid bigint, builditemid bigint, indicator varchar(254), indenture integer, lcn varchar(254),
  alc varchar(254), position varchar(254), label varchar(254), nonserialized integer default 0,
  minqty integer, maxqty integer, skipbdichecks integer default 0, serializedqty integer);

create table if not exists plusacmbuilditem (
  plusacmbuilditemid bigint primary key,
  rowstamp bigint default next value for maxseq on update next value for maxseq,
  name varchar(254), modelid bigint);

create table if not exists plusacmconfig (
  plusacmconfigid bigint primary key,
  rowstamp bigint default next value for maxseq on update next value for maxseq,
  buildid bigint, variation varchar(254), type varchar(254), status varchar(254),
  abstract integer default 0, catid bigint, itemsetid varchar(254));

create table if not exists plusacmrevision (
  plusacmrevisionid bigint primary key,
  rowstamp bigint default next value for maxseq on update next value for maxseq,
  buildid bigint, revision integer, autoupgrade integer default 0, draft integer default 0);

create table if not exists plusacmxcat (
  plusacmxcatid bigint primary key,
  rowstamp bigint default next value for maxseq on update next value for maxseq,
  builditemid bigint, catid bigint);

create table if not exists plusacmlabel (
  label varchar(254), defaultforpos varchar(254), builditemid bigint, labelsystem varchar(254));

create table if not exists plusacmflag (
  plusacmflagid bigint primary key,
  rowstamp bigint default next value for maxseq on update next value for maxseq,
  foreignentity varchar(254), foreignkey varchar(254), flagtype varchar(254), flag integer,
  buildid bigint, revision integer);

create table if not exists plusacmformula (
  plusacmformulaid bigint primary key,
  rowstamp bigint default next value for maxseq on update next value for maxseq,
  name varchar(254), formula varchar(1000), tenantid integer default 0);

create table if not exists plusacmapple (
  plusacmappleid bigint primary key,
  rowstamp bigint default next value for maxseq on update next value for maxseq,
  appletype varchar(254), revision integer, rulepositive integer, rx1 bigint, rx2 bigint, rx3 bigint,
  ry1 bigint, ry2 bigint, ry3 bigint, ry4 bigint, ry5 bigint, isexclusive integer default 0,
  secondaryclause varchar(1000), itemsetid varchar(254), tenantid integer default 0,
  isprimary integer default 0);

create table if not exists plusacmcapability (
  plusacmcapabilityid bigint primary key,
  name varchar(254), type varchar(254), revisionnum integer, reference varchar(254), csl varchar(4000),
  trorgid varchar(254), trsiteid varchar(254), tenantid integer default 0, model varchar(254),
  status varchar(254));

create table if not exists plusacmsysbuild (
  plusacmsysbuildid bigint primary key,
  configid bigint, buildid bigint, lcn varchar(254), alc varchar(254), indicator varchar(254),
  indenture integer);

create table if not exists plusacmpath (
  plusacmpathid bigint primary key,
  modelid bigint, active integer, length integer, itemsetid varchar(254), tenantid integer default 0);

create table if not exists plusacmstep (
  plusacmstepid bigint primary key,
  pathid bigint, step integer, pathsteps varchar(4000), buildid bigint, itemsetid varchar(254),
  tenantid integer default 0);

create table if not exists plusacmmel (
  plusacmmelid bigint primary key,
  builditemid bigint, numbreq integer, category varchar(254), modelid bigint, active integer);

create table if not exists plusanewasset (
  buildid bigint, catid bigint, assetnum varchar(254), siteid varchar(254), configid bigint);

-- technical records (TR) tables

create table if not exists plusatr (
  plusatrid bigint primary key,
  rowstamp bigint default next value for maxseq on update next value for maxseq,
  publication varchar(254), publicationref varchar(254), orgid varchar(254), siteid varchar(254),
  itemsetid varchar(254), recisiondate timestamp, supersededby bigint,
  skipbdiprocessing integer default 0, status varchar(254), autocreatepm integer default 0);

create table if not exists plusatrcat (
  plusatrcatid bigint primary key,
  rowstamp bigint default next value for maxseq on update next value for maxseq,
  trid bigint, catid bigint, pnrexpression varchar(1000), srexpression varchar(1000),
  supersedingcatid bigint, inoperativedate timestamp, validuntilremoved integer default 0,
  operativedate timestamp);

create table if not exists plusatrbuilditem (
  plusatrbuilditemid bigint primary key,
  rowstamp bigint default next value for maxseq on update next value for maxseq,
  trid bigint, builditemid bigint, operativedate timestamp, mandatorydate timestamp,
  inoperativedate timestamp, validuntilremoved integer default 0, autodeferraldays integer);

create table if not exists plusatrbuild (
  trid bigint, buildid bigint, catid bigint, configid bigint);

create table if not exists plusatrmodel (
  trid bigint, modelid bigint, srexpression varchar(1000));

create table if not exists plusatrevent (
  plusatreventid bigint primary key,
  trid bigint, srexpression varchar(1000), assetfromcount double, assettocount double,
  effectivedate timestamp, meterid bigint);

create table if not exists plusatrasset (
  plusatrassetid bigint primary key,
  rowstamp bigint default next value for maxseq on update next value for maxseq,
  trid bigint, assetid bigint, siteid varchar(254), status varchar(254));

-- PM extensions, actions, non-serialized parts, deferrals, OMP, flight log book, W&B

create table if not exists plusapmextension (
  extensionnum integer, extendedby integer, frequnit varchar(254), pmnum varchar(254),
  siteid varchar(254), tenantid integer default 0, status varchar(254));

create table if not exists plusapmextmeter (
  metername varchar(254), extendedby double, extensionnum integer, pmnum varchar(254),
  siteid varchar(254));

create table if not exists plusasapmaction (
  plusasapmactionid bigint primary key,
  secondarypmuid bigint, actiontype varchar(254));

create table if not exists plusasanonserial (
  catid bigint, quantity integer, onoffid bigint, transtime timestamp, assetid bigint,
  siteid varchar(254));

create table if not exists plusadef (
  plusadefid bigint primary key,
  rowstamp bigint default next value for maxseq on update next value for maxseq,
  metername varchar(254), meterdefvalue double, status varchar(254), wonum varchar(254),
  siteid varchar(254), tenantid integer default 0, extdate timestamp, duration integer);

create table if not exists plusadefext (
  plusadefextid bigint primary key,
  rowstamp bigint default next value for maxseq on update next value for maxseq,
  plusadefid bigint, meterdefvalue double, metername varchar(254), status varchar(254),
  tenantid integer default 0);

create table if not exists plusaomp (
  ompnum varchar(254), revisionnum integer, itemsetid varchar(254), status varchar(254),
  expirationdate timestamp);

create table if not exists plusaomprevplantask (
  ompnum varchar(254), revisionnum integer, itemsetid varchar(254), assetnum varchar(254),
  siteid varchar(254), pmnum varchar(254));

create table if not exists plusaompmodel (
  modelid bigint, ompnum varchar(254), revisionnum integer);

create table if not exists plusaflb (
  plusaflbid bigint primary key,
  rowstamp bigint default next value for maxseq on update next value for maxseq,
  flbnum varchar(254), assetnum varchar(254), siteid varchar(254), status varchar(254),
  acstatus varchar(254), tenantid integer default 0);

create table if not exists plusafltdata (
  plusafltdataid bigint primary key,
  rowstamp bigint default next value for maxseq on update next value for maxseq,
  flbnum varchar(254), dateflt timestamp, departureloc varchar(254), validmission integer default 0,
  plusaflbajust integer default 0);

create table if not exists plusaflbdiscrepancy (
  plusaflbdiscrepancyid bigint primary key,
  rowstamp bigint default next value for maxseq on update next value for maxseq,
  wonum varchar(254), siteid varchar(254), flbnum varchar(254), pid bigint, status varchar(254),
  flbdiscrepnum varchar(254));

create table if not exists plusmwoastwb (
  wonum varchar(254), isinlimits integer, assetnum varchar(254), siteid varchar(254),
  tenantid integer default 0, wbdate timestamp);

-- reference rows (added when missing; existing rows are left alone and not locked)

insert into synonymdomain (domainid, value, maxvalue, description)
select * from (values
  ('PLUSAANTRANSTATUS', 'INPROGRESS', 'INPROGRESS', null),
  ('PLUSAANTRANSTATUS', 'COMPLETE', 'COMPLETE', null),
  ('PLUSAANTRANSTATUS', 'ERROR', 'ERROR', null),
  ('PLUSAANTRANSTATUS', 'QUEUED', 'QUEUED', null),
  ('PLUSAANTRANSTATUS', 'PENDING', 'PENDING', null),
  ('ASYNCJOBSTATUS', 'SUBMIT', 'SUBMIT', null),
  ('ASYNCJOBSTATUS', 'COMPLETE', 'COMPLETE', null),
  ('ASYNCJOBSTATUS', 'ERROR', 'ERROR', null),
  ('PLUSACMCONFSTATUS', 'ACTIVE', 'ACTIVE', null),
  ('PLUSACONFIGTYPE', 'VARIANT', 'VARIANT', null),
  ('PLUSACONFIGTYPE', 'SYSTEM', 'SYSTEM', null),
  ('PLUSACONFIGTYPE', 'OMP', 'OMP', null),
  ('PLUSACMCAPSTAT', 'ACTIVE', 'ACTIVE', null),
  ('PLUSAOMPSTATUS', 'PNDREV', 'PNDREV', null),
  ('PLUSAOMPSTATUS', 'SUBMIT', 'SUBMIT', null),
  ('PLUSAOMPSTATUS', 'ACTIVE', 'ACTIVE', null),
  ('PLUSATRSTATUS', 'ACTIVE', 'ACTIVE', null),
  ('PLUSATRSTATUS', 'SUPERSEDED', 'SUPERSEDED', null),
  ('PLUSATRASSETSTATUS', 'NOT APPLICABLE', 'NOT APPLICABLE', null),
  ('PLUSATRASSETSTATUS', 'COMPLETE', 'COMPLETE', null),
  ('PMSTATUS', 'ACTIVE', 'ACTIVE', null),
  ('PMSTATUS', 'INACTIVE', 'INACTIVE', null),
  ('WORKTYPE', 'OVERHAUL', 'OVERHAUL', null),
  ('WORKTYPE', 'INSPECTION', 'INSPECTION', null),
  ('WORKTYPE', 'INSPECTION2', 'INSPECTION2', null),
  ('FREQUNIT', 'HOURS', 'HOURS', null),
  ('FREQUNIT', 'DAYS', 'DAYS', null),
  ('FREQUNIT', 'WEEKS', 'WEEKS', null),
  ('FREQUNIT', 'MONTHS', 'MONTHS', null),
  ('FREQUNIT', 'YEARS', 'YEARS', null),
  ('PLUSAPMEXTSTATUS', 'ACTIVE', 'ACTIVE', null),
  ('PLUSAMASTERPMSTAT', 'ACTIVE', 'ACTIVE', null),
  ('PLUSAPMACTIONTYPE', 'ON-DEACTIVATE', 'ON-DEACTIVATE', null),
  ('PLUSAPMACTIONTYPE', 'OFF-DEACTIVATE', 'OFF-DEACTIVATE', null),
  ('PLUSAPMACTIONTYPE', 'ACTIVATE', 'ACTIVATE', null),
  ('PLUSAPMACTIONTYPE', 'DEACTIVATE', 'DEACTIVATE', null),
  ('WOSTATUS', 'CAN', 'CAN', null),
  ('WOSTATUS', 'CLOSE', 'CLOSE', null),
  ('WOSTATUS', 'COMP', 'COMP', null),
  ('WOSTATUS', 'HISTEDIT', 'HISTEDIT', null),
  ('PLUSADEFSTAT', 'ACTIVE', 'ACTIVE', null),
  ('PLUSADEFSTAT', 'SUPERSEDED', 'SUPERSEDED', null),
  ('JOBPLANSTATUS', 'ACTIVE', 'ACTIVE', null),
  ('PLUSASTAT', 'AOG', 'AOG', null),
  ('PLUSAFLBSTATUS', 'ACTIVE', 'ACTIVE', null),
  ('PLUSAFLBSTATUS', 'LOCK', 'LOCK', null),
  ('PLUSAFLBACSTATUS', 'GROUNDED', 'GROUNDED', null),
  ('PLUSAFLBACSTATUS', 'UNKNOWN', 'UNKNOWN', null),
  ('PLUSAFLBACSTATUS', 'LRTS', 'LRTS', null),
  ('PLUSAFLBACSTATUS', 'DRTS', 'DRTS', null),
  ('PLUSAFLBDCRSTAT', 'RTS', 'RTS', null),
  ('PLUSAFLBDCRSTAT', 'GROUNDED', 'GROUNDED', null),
  ('LOCASSETSTATUS', 'DECOMMISSIONED', 'DECOMMISSIONED', null),
  ('PLUSABDICOND', 'BMR', 'BMR', 'Part is not allowed at this position by the model build'),
  ('PLUSABDICOND', 'SIR', 'SIR', 'Part is not allowed at this position by its serial range or technical records'),
  ('PLUSABDICOND', 'EIR', 'EIR', 'Part fails an effectivity rule at this position'),
  ('PLUSABDICOND', 'XDP', 'XDP', 'Part conflicts with another installed part'),
  ('PLUSABDICOND', 'EMR', 'EMR', 'Part fails a model rule at this position'),
  ('PLUSABDICOND', 'SEI', 'SEI', 'Mandatory position is empty'),
  ('PLUSABDICOND', 'SED', 'SED', 'Mandatory position is empty; deferred by an open work order'),
  ('PLUSABDICOND', 'SEP', 'SEP', 'Mandatory position is empty; deferred by a technical record'),
  ('PLUSABDICOND', 'SMM', 'SMM', 'Mandatory position is empty'),
  ('PLUSABDICOND', 'SMO', 'SMO', 'Optional position is empty'),
  ('PLUSABDICOND', 'SSU', 'SSU', 'Fewer serialized parts than the minimum'),
  ('PLUSABDICOND', 'SSO', 'SSO', 'More serialized parts than the maximum'),
  ('PLUSABDICOND', 'ISR', 'ISR', 'Installed part failed its installation check'),
  ('PLUSABDICOND', 'SSR', 'SSR', 'Serial number is used by another asset'),
  ('PLUSABDICOND', 'AOG', 'AOG', 'Aircraft on ground'),
  ('PLUSABDICOND', 'NAD', 'NAD', 'Aircraft needs attention'),
  ('PLUSABDICOND', 'MPM', 'MPM', 'Flight without a valid mission'),
  ('PLUSABDICOND', 'EMC', 'EMC', 'PM revision differs from its master PM'),
  ('PLUSABDICOND', 'ENR', 'ENR', 'PM event is not registered'),
  ('PLUSABDICOND', 'EID', 'EID', 'Master PM of this PM is missing or inactive'),
  ('PLUSABDICOND', 'OWO', 'OWO', 'Open work order on an inactive PM'),
  ('PLUSABDICOND', 'OWT', 'OWT', 'Open work order on a revised PM'),
  ('PLUSABDICOND', 'OWJ', 'OWJ', 'Open work order on a revised job plan'),
  ('PLUSABDICOND', 'OEX', 'OEX', 'Maintenance program has expired'),
  ('PLUSABDICOND', 'MEL', 'MEL', 'Minimum equipment requirement not met'),
  ('PLUSABDICOND', 'W&B', 'W&B', 'Weight and balance variance'),
  ('PLUSABDICOND', 'EBA', 'EBA', 'PM event alert'),
  ('PLUSABDICOND', 'EBW', 'EBW', 'PM event warning'),
  ('PLUSABDICOND', 'EBD', 'EBD', 'PM event overdue'),
  ('PLUSABDICOND', 'SBA', 'SBA', 'Soft task alert'),
  ('PLUSABDICOND', 'SBW', 'SBW', 'Soft task warning')
) s (d, v, m, t)
where not exists (select 1 from synonymdomain x where x.domainid = s.d and x.value = s.v);

insert into maxmessages (msgkey, msggroup, value)
select * from (values
  ('bdiInvBuild1', 'plusabdi', 'Asset has no valid position in the model build.'),
  ('bdiInvBuild2', 'plusabdi', 'Position is not allowed by technical records: {0}'),
  ('bdiTR1', 'plusabdi', 'Part is not allowed by technical records: {0}'),
  ('flbACGrounded', 'plusabdi', 'Aircraft is grounded.'),
  ('flbACUnknown', 'plusabdi', 'Aircraft status is unknown.'),
  ('flbACLRTS', 'plusabdi', 'Aircraft is released to service with limitations.'),
  ('flbACDRTS', 'plusabdi', 'Aircraft is released to service with deferred defects.'),
  ('flbMPM', 'plusabdi', 'Flight log {0}: the flight on {1} from {2} has no valid mission.'),
  ('bdiQtLess', 'plusabdi', 'Installed quantity {0} is below the minimum of {0}.'),
  ('bdiQtExceed', 'plusabdi', 'Installed quantity {0} is above the maximum of {1}.'),
  ('bdiInsLessZero', 'plusabdi', 'Part {0} has a negative installed quantity ({1}).'),
  ('melProblemInvalidNumbRequired', 'plusabdi', 'MEL item {0} at {1}: {3} installed of {4} required ({2} positions).'),
  ('bdiWBVariance', 'plusabdi', 'Weight and balance variance for registration {0}.'),
  ('bdiOEX', 'plusabdi', 'Maintenance program {0} revision {1} has expired.'),
  ('bdiOWO', 'plusabdi', 'PM {0} is inactive but work order {1} is open.'),
  ('bdiOWT', 'plusabdi', 'PM {0} was revised but work order {1} is open.'),
  ('bdiOWJ', 'plusabdi', 'Job plan {0} was revised but work order {1} is open.'),
  ('bdiSSRmessage', 'plusabdi', 'Serial number is used by another asset.')
) s (k, g, v)
where not exists (select 1 from maxmessages x where x.msgkey = s.k and x.msggroup = s.g);
