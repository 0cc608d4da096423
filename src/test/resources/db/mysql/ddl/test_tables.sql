CREATE TABLE T_TEST_USER (
	ID_ varchar(64) NOT NULL,
	NAME_ varchar(64),
	CODE_ varchar(64),
	CREATE_TIME_ datetime,
	CREATE_BY_ varchar(64),
	UPDATE_TIME_ datetime,
	UPDATE_BY_ varchar(64),
	IP_ varchar(64),
	TENANT_ID_ varchar(64),
	PRIMARY KEY (ID_)
);
CREATE TABLE T_TEST_SEQ (
	ID_ bigint NOT NULL AUTO_INCREMENT,
	NAME_ varchar(64) NOT NULL,
	PRIMARY KEY (ID_)
);
CREATE TABLE T_TEST_DICT (
	KEY_ varchar(64) NOT NULL,
	VALUE_ varchar(64),
	PRIMARY KEY (KEY_)
);
