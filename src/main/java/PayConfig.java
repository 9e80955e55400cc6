//支付记录: 次数和上限
public final class PayConfig {
	/**
	 * Read from the pay record, written as count&limit, e.g. "3&10".
	 */
	static int payCount;
	static int payLimit;
}
