-- Target tables of the CDC output examples.
CREATE SCHEMA IF NOT EXISTS sales;
DROP TABLE IF EXISTS sales.customer;
CREATE TABLE sales.customer (id INTEGER PRIMARY KEY, name VARCHAR(40), city VARCHAR(40));
INSERT INTO sales.customer VALUES (1, 'Ann', 'Oslo'), (2, 'Bob', 'Rome');
