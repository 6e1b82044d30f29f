package tech.torvarix.core

import java.sql.Connection
import java.sql.DriverManager
import java.sql.SQLException
import java.time.Instant

/**
 * PURPOSE: Durable local store for queued sales. WAL journal with synchronous=FULL,
 *   so a captured sale is written through to disk before the insert returns.
 */
class SqliteStore(dbPath: String) : LocalStore {
    private val conn: Connection = DriverManager.getConnection("jdbc:sqlite:$dbPath").apply {
        // Each statement commits on its own, so every update is durable as soon as it returns,
        // with no transaction to close.
        autoCommit = true
        createStatement().use { st ->
            st.execute("PRAGMA journal_mode=WAL")
            st.execute("PRAGMA synchronous=FULL")
            st.execute("""CREATE TABLE IF NOT EXISTS queued_sale (
              local_id      INTEGER PRIMARY KEY AUTOINCREMENT,
              tin           TEXT NOT NULL UNIQUE,
              payload       TEXT NOT NULL,
              total         TEXT NOT NULL,
              captured_at   TEXT NOT NULL,
              state         TEXT NOT NULL,
              attempts      INTEGER NOT NULL DEFAULT 0,
              server_id     INTEGER,
              signature     TEXT,
              last_error    TEXT,
              offline_url   TEXT NOT NULL DEFAULT ''
            )""")
            // The index on (state, local_id) serves pending, which filters by state and orders by
            // local_id.
            st.execute("CREATE INDEX IF NOT EXISTS ix_state ON queued_sale(state, local_id)")
        }
        // These columns are not in the CREATE statement, so both new tables and existing files get
        // them here.
        addMissingColumns(this, "qr_target" to "TEXT", "internal_data" to "TEXT", "invoice_number" to "INTEGER")
    }

    private fun addMissingColumns(c: Connection, vararg cols: Pair<String, String>) {
        val present = hashSetOf<String>()
        c.createStatement().use { st -> st.executeQuery("PRAGMA table_info(queued_sale)").use { rs ->
            while (rs.next()) present.add(rs.getString("name")) } }
        cols.filterNot { present.contains(it.first) }.forEach { (name, type) ->
            c.createStatement().use { it.execute("ALTER TABLE queued_sale ADD COLUMN $name $type") }
        }
    }

    /**
     * tin is UNIQUE, so enqueuing the same traderInvoiceNumber twice makes the insert throw
     * SQLException and returns nothing.
     */
    override fun enqueue(traderInvoiceNumber: String, payload: String, total: String, offlineUrl: String): Long {
        conn.prepareStatement(
            "INSERT INTO queued_sale (tin, payload, total, captured_at, state, offline_url) VALUES (?,?,?,?,?,?)"
        ).use { ps ->
            ps.setString(1, traderInvoiceNumber); ps.setString(2, payload); ps.setString(3, total)
            // Instant.toString gives ISO-8601 UTC text, so captured_at sorts in time order as a
            // string.
            ps.setString(4, Instant.now().toString()); ps.setString(5, QueueState.CAPTURED.name)
            ps.setString(6, offlineUrl)
            ps.executeUpdate()
        }
        // last_insert_rowid reports the last insert on this connection, and that value equals
        // local_id because an INTEGER PRIMARY KEY aliases the rowid.
        return conn.createStatement().use { it.executeQuery("SELECT last_insert_rowid()").use { rs -> rs.next(); rs.getLong(1) } }
    }

    /**
     * The sql must have exactly one parameter, which is the limit.
     */
    private fun query(sql: String, limit: Int): List<QueuedSale> {
        val out = mutableListOf<QueuedSale>()
        conn.prepareStatement(sql).use { ps ->
            ps.setInt(1, limit)
            // wasNull turns a SQL NULL in server_id or invoice_number into null instead of 0.
            ps.executeQuery().use { rs ->
                while (rs.next()) out.add(QueuedSale(
                    localId = rs.getLong("local_id"), traderInvoiceNumber = rs.getString("tin"),
                    payload = rs.getString("payload"), total = rs.getString("total"),
                    capturedAt = rs.getString("captured_at"), state = QueueState.valueOf(rs.getString("state")),
                    attempts = rs.getInt("attempts"),
                    serverId = rs.getLong("server_id").let { v -> if (rs.wasNull()) null else v },
                    signature = rs.getString("signature"), lastError = rs.getString("last_error"),
                    offlineUrl = rs.getString("offline_url") ?: "",
                    qrTarget = rs.getString("qr_target"), internalData = rs.getString("internal_data"),
                    invoiceNumber = rs.getLong("invoice_number").let { v -> if (rs.wasNull()) null else v },
                ))
            }
        }
        return out
    }

    /**
     * Returns the oldest rows first; for example, a limit of 10 gives the ten lowest local_ids
     * that are in CAPTURED or ACCEPTED.
     */
    override fun pending(limit: Int) = query(
        "SELECT * FROM queued_sale WHERE state IN ('CAPTURED','ACCEPTED') ORDER BY local_id LIMIT ?", limit)

    /**
     * Returns the newest rows first, whatever their state.
     */
    override fun all(limit: Int) = query(
        "SELECT * FROM queued_sale ORDER BY local_id DESC LIMIT ?", limit)

    override fun markAccepted(localId: Long, serverId: Long) = exec(
        "UPDATE queued_sale SET state='ACCEPTED', server_id=?, last_error=NULL WHERE local_id=?", serverId, localId)

    override fun markSigned(localId: Long, serverId: Long, signature: String) = exec(
        "UPDATE queued_sale SET state='SIGNED', server_id=?, signature=?, last_error=NULL WHERE local_id=?",
        serverId, signature, localId)

    /**
     * nullif and coalesce keep a stored value when the new one is blank: an empty qrTarget or a
     * null internalData or invoiceNumber leaves that column as it is, so saveReceipt(5, "", null,
     * 42) sets only invoice_number.
     */
    override fun saveReceipt(localId: Long, qrTarget: String, internalData: String?, invoiceNumber: Long?) = exec(
        """UPDATE queued_sale SET
          qr_target      = coalesce(nullif(?, ''), qr_target),
          internal_data  = coalesce(?, internal_data),
          invoice_number = coalesce(?, invoice_number)
        WHERE local_id=?""",
        qrTarget, internalData, invoiceNumber, localId)

    override fun markRejected(localId: Long, reason: String) = exec(
        "UPDATE queued_sale SET state='REJECTED', last_error=? WHERE local_id=?", reason, localId)

    /**
     * Increments attempts without changing state; passing null for error clears last_error.
     */
    override fun recordAttempt(localId: Long, error: String?) = exec(
        "UPDATE queued_sale SET attempts=attempts+1, last_error=? WHERE local_id=?", error, localId)

    /**
     * Binds args to positions starting at 1; a null binds as VARCHAR NULL, and any type other than
     * Long or Int binds as its toString text.
     */
    private fun exec(sql: String, vararg args: Any?) {
        conn.prepareStatement(sql).use { ps ->
            args.forEachIndexed { i, a ->
                when (a) {
                    null -> ps.setNull(i + 1, java.sql.Types.VARCHAR)
                    is Long -> ps.setLong(i + 1, a)
                    is Int -> ps.setInt(i + 1, a)
                    else -> ps.setString(i + 1, a.toString())
                }
            }
            // The update count is ignored, so an unknown local_id changes nothing and raises no
            // error.
            ps.executeUpdate()
        }
    }

    /**
     * States that have no rows are left out of the map instead of being given 0.
     */
    override fun countByState(): Map<QueueState, Int> {
        val m = linkedMapOf<QueueState, Int>()
        conn.createStatement().use { st -> st.executeQuery("SELECT state, count(*) c FROM queued_sale GROUP BY state").use { rs ->
            while (rs.next()) m[QueueState.valueOf(rs.getString("state"))] = rs.getInt("c") } }
        return m
    }

    @Throws(SQLException::class)
    override fun close() { conn.close() }
}
