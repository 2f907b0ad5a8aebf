-- The table that the app reads: one row a game
CREATE TABLE htmlgames (
    id INT PRIMARY KEY,
    Name NVARCHAR(200),
    Image NVARCHAR(1000),
    link NVARCHAR(1000),
    Category NVARCHAR(200)
);
