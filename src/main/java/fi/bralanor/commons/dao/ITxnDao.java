package fi.bralanor.commons.dao;

/**
 * A dao interface for txns
 */
public interface ITxnDao extends IDao {
    /**
     * Transaction ids are long, matching the integer last_txn_id column of TxnTbl.
     */
    long getTxn();
    long getSyncTxn();
    void setTxn(long txn);
}
