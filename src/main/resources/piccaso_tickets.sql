-- The table that PiccasoTicket writes one row to for each ticket it raises.
CREATE TABLE IF NOT EXISTS piccaso_tickets (
    `alert` TEXT,
    `agent` TEXT,
    `verbiage` TEXT,
    `group` TEXT,
    `severity` TEXT,
    `metric` TEXT,
    `threshold` TEXT
);
