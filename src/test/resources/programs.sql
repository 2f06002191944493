-- Rows for the stand-alone programs vrex.VMPathCompiler and vrex.VMNRP (H2, Oracle mode).
-- Model 71 CARRIER: 7101 'E' and 7102 'I', a pod position taking part P5 or P11.
-- Model 72 POD: 7201 'E' with variant 7302 of part P5, so a POD nests in a CARRIER at 7102.
-- Technical record 1 applies to parts P1..P10; under CARRIER-B (7303) position 7102 is ruled out (XF).

insert into plusacmmodel (plusacmmodelid, model, itemsetid) values (71, 'CARRIER', 'IS7'), (72, 'POD', 'IS7');

insert into plusacmbuilditem (plusacmbuilditemid, name, modelid) values
  (7111, 'CARRIER', 71), (7112, 'POD POSITION', 71), (7121, 'POD', 72);

insert into plusacmbuild (plusacmbuildid, modelid, builditemid, indicator) values
  (7101, 71, 7111, 'E'), (7102, 71, 7112, 'I'), (7201, 72, 7121, 'E');

insert into plusacacat (plusacacatid, part, itemsetid) values (7001, 'P1', 'IS7'), (7005, 'P5', 'IS7'), (7011, 'P11', 'IS7');

insert into plusacmxcat (plusacmxcatid, builditemid, catid) values (7401, 7112, 7005), (7402, 7112, 7011);

insert into plusacmconfig (plusacmconfigid, buildid, variation, type, status, abstract, catid) values
  (7301, 7101, 'CARRIER-A', 'VARIANT', 'ACTIVE', 0, null),
  (7303, 7101, 'CARRIER-B', 'VARIANT', 'ACTIVE', 0, null),
  (7302, 7201, 'POD-A', 'VARIANT', 'ACTIVE', 0, 7005);

insert into plusacmapple (plusacmappleid, appletype, revision, rulepositive, rx1, ry1, isprimary) values
  (7501, 'XF', 1, 0, 7303, 7102, 1);

insert into plusatr (plusatrid, publication) values (1, 'TR-1');
insert into plusatrcat (plusatrcatid, trid, pnrexpression) values (7601, 1, 'P1..P10');
