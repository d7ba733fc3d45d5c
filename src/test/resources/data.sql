DELETE FROM sanctions_hit;
DELETE FROM sanctions_document_field;
DELETE FROM sanctions_document;
INSERT INTO sanctions_document VALUES (1, 'A', '2026-01-10', 'PASSED', 10, NULL, NULL),
 (2, 'A', '2026-02-10', 'STOPPED', 50, NULL, NULL), (3, 'B', '2026-03-10', 'STOPPED', 90, 'T', 'OPEN');
INSERT INTO sanctions_document_field VALUES (1, 'PAYER', 'Ivanov'), (2, 'PAYER', 'Petrov'), (2, 'PURPOSE', 'goods'),
 (3, 'PAYER', 'Ivanov'), (3, 'PURPOSE', 'goods');
INSERT INTO sanctions_hit VALUES (1, 'PAYER', 'SD1', 'L1', FALSE), (2, 'PAYER', 'SD1', 'L1', FALSE),
 (2, 'PURPOSE', 'SD2', 'L2', FALSE), (2, 'PURPOSE', 'SD1', 'L2', TRUE), (3, 'PURPOSE', 'SD2', 'L2', FALSE),
 (3, 'PAYER', 'SD3', 'L1', TRUE);
