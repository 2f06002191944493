-- Test fleet (H2, Oracle mode), loaded by Stand before the service starts.
-- Model 1 AIRFRAME: 101 'E' A, under it 102 'S' A10 (wheel, mandatory) and 103 'I' A20 (engine).
-- Model 2 ENGINE: 201 'E' E, installed in model 1 at 103.
-- Assets: 101 AC-1 complete (wheel 103 since 2024, engine 104 since 2023); 102 AC-2 with its
-- wheel 105 removed. Ids are kept stable: other tests use them.

insert into plusacmmodel (plusacmmodelid, model, itemsetid, lcnstructure, installable, labelsystem, mel, validatetr) values
  (1, 'AIRFRAME', 'IS1', '1-2', 0, 'LS1', 0, 0),
  (2, 'ENGINE', 'IS1', '1-2', 1, 'LS1', 0, 0);

insert into plusacmbuilditem (plusacmbuilditemid, name, modelid) values
  (11, 'AIRFRAME', 1), (12, 'WHEEL', 1), (13, 'ENGINE POSITION', 1), (21, 'ENGINE', 2);

insert into plusacmbuild (plusacmbuildid, modelid, builditemid, indicator, indenture, lcn, alc, minqty, maxqty) values
  (101, 1, 11, 'E', 1, 'A', '00', 1, 1),
  (102, 1, 12, 'S', 2, 'A10', '00', 1, 1),
  (103, 1, 13, 'I', 2, 'A20', '00', 1, 1),
  (201, 2, 21, 'E', 1, 'E', '00', 1, 1);

insert into item (itemid, itemnum, itemsetid, rotating, status) values
  (1001, 'AC-PN', 'IS1', 1, 'ACTIVE'), (1002, 'WHEEL-PN', 'IS1', 1, 'ACTIVE'), (1003, 'ENG-PN', 'IS1', 1, 'ACTIVE');

insert into plusacacat (plusacacatid, item, part, rev, itemid, cyclesperday, itemsetid) values
  (1001, 'AC-PN', 'AC-PN', '1', 1001, 0, 'IS1'),
  (1002, 'WHEEL-PN', 'WHEEL-PN', '1', 1002, 0, 'IS1'),
  (1003, 'ENG-PN', 'ENG-PN', '1', 1003, 0, 'IS1');

-- parts allowed per build item
insert into plusacmxcat (plusacmxcatid, builditemid, catid) values
  (1, 11, 1001), (2, 12, 1002), (3, 13, 1003), (4, 21, 1003);

-- 301 and 302 are the variants; 303 is the airframe's system view (its wheel only)
insert into plusacmconfig (plusacmconfigid, buildid, variation, type, status, abstract, catid, itemsetid) values
  (301, 101, 'AIRFRAME-V1', 'VARIANT', 'ACTIVE', 0, 1001, 'IS1'),
  (302, 201, 'ENGINE-V1', 'VARIANT', 'ACTIVE', 0, 1003, 'IS1'),
  (303, 101, 'AIRFRAME-SYS', 'SYSTEM', 'ACTIVE', 0, null, 'IS1');

insert into plusacmrevision (plusacmrevisionid, buildid, revision, autoupgrade, draft) values
  (401, 101, 1, 1, 0), (402, 201, 1, 1, 0);

insert into plusacmsysbuild (plusacmsysbuildid, configid, buildid, lcn, alc, indicator, indenture) values
  (501, 303, 102, 'A10', '00', 'S', 2);

-- under 301 the wheel position is mandatory and an empty one asks for a work order
insert into plusacmflag (plusacmflagid, foreignentity, foreignkey, flagtype, flag, buildid, revision) values
  (601, 'PLUSACMCONFIG', '301', 'MANDATORY', 1, 102, 1),
  (602, 'PLUSACMCONFIG', '301', 'CREATEWO', 1, 102, 1);

-- exclusive rules: positions (XF) and parts at positions (HO) valid under their variant only
insert into plusacmapple (plusacmappleid, appletype, revision, rulepositive, rx1, rx2, ry1, ry2, isexclusive, itemsetid) values
  (701, 'XF', 1, 1, 301, 0, 102, 0, 1, 'IS1'),
  (702, 'XF', 1, 1, 301, 0, 103, 0, 1, 'IS1'),
  (703, 'HO', 1, 1, 301, 0, 102, 1002, 1, 'IS1'),
  (704, 'HO', 1, 1, 301, 0, 103, 1003, 1, 'IS1'),
  (705, 'HO', 1, 1, 302, 0, 201, 1003, 1, 'IS1');

insert into asset (assetuid, assetid, siteid, orgid, assetnum, plusaconfigid, plusamodelid, plusarevisionid, plusacatid, serialnum, itemsetid, status) values
  (1101, 101, 'S1', 'O1', 'AC-1', 301, 1, 401, 1001, 'SN-AC1', 'IS1', 'OPERATING'),
  (1102, 102, 'S1', 'O1', 'AC-2', 301, 1, 401, 1001, 'SN-AC2', 'IS1', 'OPERATING'),
  (1103, 103, 'S1', 'O1', 'W-1', 0, null, null, 1002, 'SN-W1', 'IS1', 'OPERATING'),
  (1104, 104, 'S1', 'O1', 'ENG-1', 302, 2, 402, 1003, 'SN-E1', 'IS1', 'OPERATING'),
  (1105, 105, 'S1', 'O1', 'W-2', 0, null, null, 1002, 'SN-W2', 'IS1', 'OPERATING');

insert into plusasaeiconfig (plusasaeiconfigid, modelid, configid, revisionid, assetid, siteid, orgid, assetnum, ontime, isprimary, isinitial) values
  (801, 1, 301, 401, 101, 'S1', 'O1', 'AC-1', timestamp '2024-01-01 00:00:00', 1, 0),
  (802, 1, 301, 401, 102, 'S1', 'O1', 'AC-2', timestamp '2024-01-01 00:00:00', 1, 0),
  (803, 2, 302, 402, 104, 'S1', 'O1', 'ENG-1', timestamp '2024-01-01 00:00:00', 1, 0);

insert into plusasaonoff (plusasaonoffid, assetid, parentassetid, siteid, orgid, lcn, alc, name, ontime, offtime, type, curtopasset) values
  (901, 103, 101, 'S1', 'O1', 'A10', '00', 'WHEEL', timestamp '2024-01-01 00:00:00', null, 'G', 101),
  (902, 104, 101, 'S1', 'O1', 'A20', '00', 'ENGINE POSITION', timestamp '2023-01-01 00:00:00', null, 'G', 101),
  (903, 105, 102, 'S1', 'O1', 'A10', '00', 'WHEEL', timestamp '2024-01-01 00:00:00', timestamp '2024-03-01 00:00:00', 'G', 102);

-- flight hours: AC-1 100 at its anchor then 5.5 more; ENG-1 50 at its anchor, installed in AC-1
insert into assetmeter (assetmeterid, assetnum, siteid, metername, active, plusaanchordate, plusaanchorcount, average) values
  (951, 'AC-1', 'S1', 'FLTHRS', 1, timestamp '2024-01-01 00:00:00', 100, 0),
  (952, 'ENG-1', 'S1', 'FLTHRS', 1, timestamp '2024-01-01 00:00:00', 50, 0);

insert into meterreading (meterreadingid, readingtype, delta, reading, readingdate, assetnum, siteid, metername) values
  (961, 'Delta', 5.5, 105.5, timestamp '2024-02-01 00:00:00', 'AC-1', 'S1', 'FLTHRS');
