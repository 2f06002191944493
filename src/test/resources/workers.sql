-- Rows the worker tests add to the fleet (WorkerTest, H2 Oracle mode).
-- AC-1: PM-1 is inactive with its work order WO-1 open (OWO); PM-2 was revised under the open
-- WO-2 (OWT); job plan JP-1 (org O1, site S1) was revised under the open WO-3 (OWJ); its log book
-- is locked with the aircraft grounded (FLB). Master PM MPM-1 covers the wheel part, and no wheel
-- has a PM from it, so an update queues PLUSABDI_CREATEPM. WAPPR is an open work order status.
insert into synonymdomain (domainid, value, maxvalue) values ('WOSTATUS', 'WAPPR', 'WAPPR');

insert into pm (pmuid, pmnum, assetnum, siteid, orgid, status) values
  (1201, 'PM-1', 'AC-1', 'S1', 'O1', 'INACTIVE'),
  (1202, 'PM-2', 'AC-1', 'S1', 'O1', 'ACTIVE');

insert into jobplan (jobplanid, jpnum, pluscrevnum, orgid, siteid, status) values
  (1301, 'JP-1', 2, 'O1', 'S1', 'ACTIVE');

insert into workorder (workorderid, wonum, assetnum, siteid, orgid, status, pmnum, plusaispmrev, jpnum, pluscjprevnum, plusaisjprev) values
  (1401, 'WO-1', 'AC-1', 'S1', 'O1', 'WAPPR', 'PM-1', 0, null, null, 0),
  (1402, 'WO-2', 'AC-1', 'S1', 'O1', 'WAPPR', 'PM-2', 1, null, null, 0),
  (1403, 'WO-3', 'AC-1', 'S1', 'O1', 'WAPPR', null, 0, 'JP-1', 2, 1);

insert into plusaflb (plusaflbid, flbnum, assetnum, siteid, status, acstatus) values
  (1501, 'FLB-1', 'AC-1', 'S1', 'LOCK', 'GROUNDED');

insert into masterpm (masterpmid, masterpmnum, plusarevisionnum, plusaintaction, plusastatus) values
  (1601, 'MPM-1', 1, 'INTERVAL', 'ACTIVE');

insert into plusacaxmasterpm (plusacaxmasterpmid, catid, masterpmid) values
  (1701, 1002, 1601);
