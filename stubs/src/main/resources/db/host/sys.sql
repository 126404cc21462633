-- Stand-in schema of the host platform's permission tables (route sys).
CREATE TABLE IF NOT EXISTS t_perm_userpermdetail (fid BIGINT PRIMARY KEY, FENTITYTYPEID VARCHAR(100), fpermitemid VARCHAR(100), fbizappid VARCHAR(100));
CREATE TABLE IF NOT EXISTS t_perm_rolepermdetial (fid BIGINT PRIMARY KEY, FENTITYTYPEID VARCHAR(100), fpermitemid VARCHAR(100), fbizappid VARCHAR(100));
CREATE TABLE IF NOT EXISTS t_perm_disfunperm (fid BIGINT PRIMARY KEY, FENTITYTYPEID VARCHAR(100), fpermitemid VARCHAR(100), fbizappid VARCHAR(100));
CREATE TABLE IF NOT EXISTS t_perm_bizroleperm (fid BIGINT PRIMARY KEY, FENTITYTYPEID VARCHAR(100), fpermitemid VARCHAR(100), fbizappid VARCHAR(100));
CREATE TABLE IF NOT EXISTS t_perm_bizroledisperm (fid BIGINT PRIMARY KEY, FENTITYTYPEID VARCHAR(100), fpermitemid VARCHAR(100), fbizappid VARCHAR(100));
