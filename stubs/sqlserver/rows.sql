-- Example rows for the start: three categories, one with a quote in its name
INSERT INTO htmlgames VALUES (1, 'Snake', 'http://127.0.0.1:8000/snake.png', 'http://127.0.0.1:8000/snake.html', 'Arcade');
INSERT INTO htmlgames VALUES (2, 'Pong', 'http://127.0.0.1:8000/pong.png', 'http://127.0.0.1:8000/pong.html', 'Arcade');
INSERT INTO htmlgames VALUES (3, 'Sudoku', 'http://127.0.0.1:8000/sudoku.png', 'http://127.0.0.1:8000/sudoku.html', 'Puzzle');
INSERT INTO htmlgames VALUES (4, 'Memory', 'http://127.0.0.1:8000/memory.png', 'http://127.0.0.1:8000/memory.html', 'Kids'' Games');
