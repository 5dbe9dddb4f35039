/*
 * Holds one bank account's identifiers and names; only accountName may be null.
 */
package vn.meldetor.oxprobox.network

data class BankAccount(
    val bankId: String,
    val accountNo: String,
    val accountName: String?,
    val bankName: String,
)
