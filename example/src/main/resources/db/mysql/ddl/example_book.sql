CREATE TABLE EXAMPLE_BOOK (
	ID_ varchar(64) NOT NULL,
	TITLE_ varchar(128),
	AUTHOR_ varchar(128),
	CREATE_TIME_ datetime,
	CREATE_BY_ varchar(64),
	UPDATE_TIME_ datetime,
	UPDATE_BY_ varchar(64),
	IP_ varchar(64),
	TENANT_ID_ varchar(64),
	PRIMARY KEY (ID_)
);
