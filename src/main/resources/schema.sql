-- 云查询配置库,启动时执行(spring.sql.init.mode=always)
create extension if not exists postgis;

create table if not exists query_item (
    id varchar(64) primary key,
    "analyze" varchar(200) not null unique,
    name varchar(200),
    time varchar(50),
    plugin varchar(500),
    param text
);

create table if not exists data_center (
    id varchar(64) primary key,
    name varchar(200),
    type integer,
    host varchar(200),
    port varchar(20),
    sid varchar(200),
    "user" varchar(200),
    pwd varchar(200)
);

create table if not exists data_object (
    id varchar(64) primary key,
    name varchar(200),
    dataname varchar(200),
    shape varchar(100),
    srid integer,
    primarykey varchar(100),
    datasourceid varchar(64)
);

create table if not exists map_service (
    id varchar(64) primary key,
    url varchar(1000),
    srid integer,
    type integer,
    servicename varchar(200),
    style varchar(200),
    stylezt varchar(200),
    maxlevel integer,
    transparency double precision,
    control text,
    dataid varchar(64),
    layerid varchar(64)
);

create table if not exists enum_domain (
    dic_id varchar(64) not null,
    code varchar(100) not null,
    name varchar(200),
    primary key (dic_id, code)
);

create table if not exists data_interface (
    id varchar(64) primary key,
    url varchar(1000),
    method integer,
    param_format integer
);

create table if not exists interface_param (
    id varchar(64) primary key,
    interface_id varchar(64),
    mark integer,
    name varchar(200),
    require integer default 0,
    header integer default 0,
    type integer,
    default_value varchar(1000)
);

create table if not exists region_correct (
    id varchar(64) primary key,
    name varchar(200),
    geom geometry(Polygon, 4490),
    a double precision,
    b double precision,
    c double precision,
    d double precision,
    e double precision,
    f double precision
);

-- 面积(平方米,椭球面);无srid的wkt按4490
create or replace function util_computearea(g geometry) returns double precision language sql immutable as
'select st_area(geography(st_transform(case when st_srid(g) = 0 then st_setsrid(g, 4490) else g end, 4490)))';
