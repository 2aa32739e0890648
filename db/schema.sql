-- Local database of KS (PostgreSQL): state, requests, answers and feed records.
drop table if exists stav_ks, dr_in, dr_out, dr_it, dr_dt, dr_pt, dr_dt_pse, dr_pt_pse, dl_kurzy;

create table stav_ks (
  sluzba varchar(10) not null,
  rozhr varchar(10) not null,
  stav char(1) not null,
  cazpra timestamp
);

create table dr_in (
  status char(1),
  cisprik bigint primary key,
  kodslu integer not null,
  data varchar(4000),
  priorita char(1) not null default '1',
  crc integer
);

create table dr_out (
  cisprik bigint not null,
  nako varchar(7) not null,
  pocet integer not null,
  casbur timestamp,
  datbur date,
  cazpra timestamp
);

create table dr_it (
  cisprik bigint not null,
  porcis bigint not null,
  kodslu integer not null,
  data varchar(4000),
  cazpra timestamp
);

create table dr_dt (
  cisprik bigint not null,
  porcis bigint not null,
  kodslu integer not null,
  data varchar(4000),
  crc integer,
  kodfir varchar(20),
  cavzds timestamp,
  cazpra timestamp
);
create table dr_pt (like dr_dt);
create table dr_dt_pse (like dr_dt);
create table dr_pt_pse (like dr_dt);

-- DL table of service 40102 (conf/tablemap.ini), as java -jar target/ks.jar --create-script prints it
create table dl_kurzy (
  mena varchar(3),
  kurz numeric(8, 3),
  datum date
);
