create table if not exists t_tsate_param_setting (fid bigint primary key, fkey varchar(100), fvalue varchar(2000), ftype varchar(10));
create table if not exists t_tsate_sbpz_admin (fid bigint primary key, fdatasource varchar(10), fsbqj timestamp, forgid bigint, fdeclaretype bigint, fskssqq timestamp, fskssqz timestamp);
