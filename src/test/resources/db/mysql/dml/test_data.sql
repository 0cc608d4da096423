INSERT INTO T_TEST_DICT (KEY_, VALUE_) VALUES ('initialized', 'yes');
