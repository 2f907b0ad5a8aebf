// Stand-in for SQL Server, which can't be had here: a small server that speaks TDS 7.1, as jTDS
// does, on 127.0.0.1. It answers the login, runs each SQL batch on an H2 database that does the
// real work, and sends back result sets (int and string columns, nulls), update counts and errors.
package tds;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Logger;

import org.h2.jdbcx.JdbcDataSource;
import org.h2.tools.RunScript;

public class TdsServer implements Closeable {
    private static final Logger LOG = Logger.getLogger(TdsServer.class.getName());
    private static final AtomicInteger DATABASES = new AtomicInteger();
    private static final int PACKET_SIZE = 4096;
    /** SQL_Latin1_General_CP1_CI_AS: locale 0x0409, case and accent rules, sort order 52. */
    private static final byte[] COLLATION = {0x09, 0x04, (byte) 0xD0, 0, 0x34};
    private static final int DONE_MORE = 0x01, DONE_ERROR = 0x02, DONE_COUNT = 0x10, DONE_ATTN = 0x20;

    private final JdbcDataSource source = new JdbcDataSource();
    private final ServerSocket serverSocket;
    /** A session on the served database, for loading data. */
    public final Connection database;

    /** Runs each SQL file on a new database, then serves it on 127.0.0.1:port. */
    public TdsServer(int port, String... sqlFiles) throws IOException, SQLException {
        source.setURL("jdbc:h2:mem:tds" + DATABASES.incrementAndGet() + ";MODE=MSSQLServer;DB_CLOSE_DELAY=-1");
        database = source.getConnection();
        for (String file : sqlFiles) {
            try (Reader reader = new FileReader(file, StandardCharsets.UTF_8)) {
                RunScript.execute(database, reader);
            }
        }
        serverSocket = new ServerSocket();
        serverSocket.setReuseAddress(true);
        serverSocket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        Thread acceptor = new Thread(this::accept, "tds-accept");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    private void accept() {
        while (!serverSocket.isClosed()) {
            try {
                Socket socket = serverSocket.accept();
                Thread session = new Thread(() -> serve(socket), "tds-session");
                session.setDaemon(true);
                session.start();
            } catch (IOException e) {
                // closed
            }
        }
    }

    private void serve(Socket socket) {
        try (Socket s = socket; Connection session = source.getConnection()) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            while (true) {
                // A message is one or more packets: type, status (1 = last), length, spid, id, window
                ByteArrayOutputStream message = new ByteArrayOutputStream();
                int type, status;
                do {
                    type = in.read();
                    if (type < 0) {
                        return;
                    }
                    status = in.readUnsignedByte();
                    byte[] rest = new byte[in.readUnsignedShort() - 4];
                    in.readFully(rest);
                    message.write(rest, 4, rest.length - 4); // after spid, id and window
                } while ((status & 1) == 0);
                Tokens reply = new Tokens();
                switch (type) {
                    case 0x10: // LOGIN7
                        reply.collation();
                        reply.loginAck();
                        reply.done(0, 0, 0);
                        break;
                    case 0x01: // SQL batch, UCS-2 text
                        String sql = new String(message.toByteArray(), StandardCharsets.UTF_16LE);
                        LOG.fine(sql);
                        run(session, sql, reply);
                        break;
                    case 0x06: // attention: nothing runs in the background to cancel
                        reply.done(DONE_ATTN, 0, 0);
                        break;
                    default:
                        LOG.warning("TDS packet type not served: " + type);
                        return;
                }
                reply.send(out);
            }
        } catch (IOException | SQLException e) {
            LOG.warning("TDS session ended: " + e);
        }
    }

    /** Runs a batch as SQL Server would: each statement, then one DONE each, the last without MORE. */
    private void run(Connection session, String batch, Tokens reply) throws IOException {
        List<String> statements = statements(batch);
        for (int i = 0; i < statements.size(); i++) {
            int more = i < statements.size() - 1 ? DONE_MORE : 0;
            try (Statement statement = session.createStatement()) {
                if (statement.execute(statements.get(i))) {
                    int rows = reply.resultSet(statement.getResultSet());
                    reply.done(more | DONE_COUNT, 0xC1, rows);
                } else {
                    reply.done(more | DONE_COUNT, 0, Math.max(statement.getUpdateCount(), 0));
                }
            } catch (SQLException e) {
                if (statements.get(i).regionMatches(true, 0, "SET ", 0, 4)) {
                    // SQL Server's session options that H2 lacks: taken, as SQL Server takes them
                    reply.done(more, 0, 0);
                } else {
                    reply.error(e);
                    reply.done(more | DONE_ERROR, 0, 0);
                }
            }
        }
    }

    /**
     * Splits a batch at semicolons and line breaks outside quotes, so one statement a line, and puts
     * the values of SQL Server's global variables that H2 lacks in place of their names.
     */
    private static List<String> statements(String batch) {
        List<String> statements = new ArrayList<>();
        StringBuilder current = new StringBuilder();
        boolean quoted = false;
        for (char ch : (batch + '\n').toCharArray()) {
            quoted ^= ch == '\'';
            if (quoted || (ch != ';' && ch != '\n' && ch != '\r')) {
                current.append(ch);
            } else if (!current.toString().isBlank()) {
                statements.add(current.toString().trim().replaceAll("(?i)@@MAX_PRECISION\\b", "CAST(38 AS TINYINT)"));
                current.setLength(0);
            }
        }
        return statements;
    }

    @Override
    public void close() throws IOException {
        serverSocket.close();
        try {
            database.createStatement().execute("SHUTDOWN");
        } catch (SQLException e) {
            throw new IOException(e);
        }
    }

    /** The tokens of one reply, little-endian as TDS 7.1 writes them. */
    private static class Tokens extends ByteArrayOutputStream {
        void u16(int v) {
            write(v);
            write(v >> 8);
        }

        void u32(long v) {
            u16((int) v);
            u16((int) (v >> 16));
        }

        void bVarchar(String s) {
            write(s.length());
            writeBytes(s.getBytes(StandardCharsets.UTF_16LE));
        }

        /** ENVCHANGE of the server's collation, from which jTDS takes its character set. */
        void collation() {
            write(0xE3);
            u16(3 + COLLATION.length);
            write(7);
            write(COLLATION.length);
            writeBytes(COLLATION);
            write(0);
        }

        void loginAck() {
            byte[] name = "Microsoft SQL Server".getBytes(StandardCharsets.UTF_16LE);
            write(0xAD);
            u16(1 + 4 + 1 + name.length + 4);
            write(1); // T-SQL
            writeBytes(new byte[] {0x71, 0, 0, 1}); // TDS 7.1
            write(name.length / 2);
            writeBytes(name);
            writeBytes(new byte[] {8, 0, 0, 0});
        }

        void done(int status, int command, long rows) {
            write(0xFD);
            u16(status);
            u16(command);
            u32(rows);
        }

        void error(SQLException e) {
            String message = String.valueOf(e.getMessage());
            Tokens body = new Tokens();
            body.u32(e.getErrorCode());
            body.write(1); // state
            body.write(16); // severity: an error the user can correct
            body.u16(message.length());
            body.writeBytes(message.getBytes(StandardCharsets.UTF_16LE));
            body.bVarchar("");
            body.bVarchar("");
            body.u16(1);
            write(0xAA);
            u16(body.size());
            writeBytes(body.toByteArray());
        }

        /** Sends int columns as INTN and all others as NVARCHAR; returns the row count. */
        int resultSet(ResultSet rs) throws SQLException {
            ResultSetMetaData meta = rs.getMetaData();
            int columns = meta.getColumnCount();
            int[] intSize = new int[columns + 1];
            write(0x81);
            u16(columns);
            for (int c = 1; c <= columns; c++) {
                int type = meta.getColumnType(c);
                intSize[c] = type == Types.BIGINT ? 8
                        : type == Types.INTEGER || type == Types.SMALLINT || type == Types.TINYINT ? 4 : 0;
                u16(0); // user type
                u16(1); // nullable
                if (intSize[c] > 0) {
                    write(0x26);
                    write(intSize[c]);
                } else {
                    write(0xE7);
                    u16(8000);
                    writeBytes(COLLATION);
                }
                bVarchar(meta.getColumnLabel(c));
            }
            int rows = 0;
            while (rs.next()) {
                rows++;
                write(0xD1);
                for (int c = 1; c <= columns; c++) {
                    if (intSize[c] > 0) {
                        long value = rs.getLong(c);
                        if (rs.wasNull()) {
                            write(0);
                        } else {
                            write(intSize[c]);
                            u32(value);
                            if (intSize[c] == 8) {
                                u32(value >> 32);
                            }
                        }
                    } else {
                        String value = rs.getString(c);
                        if (value == null) {
                            u16(0xFFFF);
                        } else {
                            u16(value.length() * 2);
                            writeBytes(value.getBytes(StandardCharsets.UTF_16LE));
                        }
                    }
                }
            }
            return rows;
        }

        /** Splits the reply into packets of type 4 (tabular result), the last with status 1. */
        void send(OutputStream out) throws IOException {
            byte[] data = toByteArray();
            int id = 1;
            for (int off = 0; off < data.length || off == 0; off += PACKET_SIZE - 8) {
                int len = Math.min(PACKET_SIZE - 8, data.length - off);
                boolean last = off + len >= data.length;
                out.write(new byte[] {4, (byte) (last ? 1 : 0), (byte) ((len + 8) >> 8), (byte) (len + 8), 0, 0, (byte) id++, 0});
                out.write(data, off, len);
                if (last) {
                    break;
                }
            }
            out.flush();
        }
    }

    /** Serves the schema and rows files named on the command line on 127.0.0.1:1433 until stopped. */
    public static void main(String[] sqlFiles) throws Exception {
        new TdsServer(1433, sqlFiles);
        Thread.currentThread().join();
    }
}
