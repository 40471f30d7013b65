-- Example source database: policies and the vehicles that refer to them by a foreign key.
create table POLICY (
  POLICY_ID integer primary key,
  POLICY_NUMBER varchar(20),
  EFFECTIVE_DATE date,
  PREMIUM decimal(10, 2),
  INSURED varchar(100)
);

create table VEHICLE (
  VEHICLE_ID integer primary key,
  POLICY_ID integer references POLICY (POLICY_ID),
  MAKE varchar(40),
  REGISTERED timestamp
);

insert into POLICY values (1, 'P-0001', DATE '2024-03-15', 1250.50, 'Smith & Sons');
insert into POLICY values (2, 'P-0002', DATE '2024-07-01', 980.00, 'Jones Ltd');
insert into VEHICLE values (10, 1, 'Volvo', TIMESTAMP '2020-05-04 13:45:30');
insert into VEHICLE values (11, 1, 'Saab', TIMESTAMP '2021-11-22 08:05:09');
insert into VEHICLE values (12, 2, 'Ford', TIMESTAMP '2019-01-31 23:59:59');
