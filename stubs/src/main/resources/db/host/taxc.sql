-- Stand-in schema of the tax-base app's template types (route taxc).
CREATE TABLE IF NOT EXISTS t_tctb_template_type (fid BIGINT PRIMARY KEY, fnumber VARCHAR(100));
