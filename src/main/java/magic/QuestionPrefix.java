package magic;

import android.util.Log;

/**
 *         格式为 prefix://类型/内容, 类型为 1 表示必解问题, 0 表示普通问题
 */
public class QuestionPrefix {

	private static final String QUESTION_PREFIX = "prefix://";

	/**
	 * 给问题增加识别前缀
	 */
	public static String wrapWithPrefix(String question, boolean isMustResolveProblem) {
		String wrapedQuestion;
		if (isMustResolveProblem) {
			wrapedQuestion = QUESTION_PREFIX + "1" + "/" + question;
		} else {
			wrapedQuestion = QUESTION_PREFIX + "0" + "/" + question;
		}
		return wrapedQuestion;
	}

	/**
	 * 从带前缀的链接中解析出前缀后第一个 "/" 之前的数字, 解析失败返回 -1
	 */
	public static int parseId(String prefixedQuestion) {
		int result = -1;
		if (prefixedQuestion != null && prefixedQuestion.startsWith(QUESTION_PREFIX)) {
			int i = prefixedQuestion.indexOf("/", QUESTION_PREFIX.length());
			if (i >= 0 && i < prefixedQuestion.length()) {
				prefixedQuestion = prefixedQuestion.substring(0, i);
				i = prefixedQuestion.lastIndexOf("/");
				prefixedQuestion = prefixedQuestion.substring(i + 1);
				if (prefixedQuestion != null && prefixedQuestion.length() > 0) {
					try {
						result = Integer.parseInt(prefixedQuestion);
					} catch (NumberFormatException e) {
						Log.e("QuestionUtil", "", e);
					}
				}
			}
		}
		return result;
	}

	/**
	 * 从带前缀的链接中剥离前缀, 返回前缀后第一个 "/" 之后的内容
	 */
	public static String stripPrefix(String prefixedQuestion) {
		String result = prefixedQuestion;
		if (prefixedQuestion != null && prefixedQuestion.startsWith(QUESTION_PREFIX)) {
			int i = prefixedQuestion.indexOf("/", QUESTION_PREFIX.length());
			if (i < 0) {
				i = QUESTION_PREFIX.length() - 1;
			}
			if (i + 1 < prefixedQuestion.length()) {
				prefixedQuestion = prefixedQuestion.substring(i + 1);
				result = prefixedQuestion;
			}
		}
		return result;
	}

}
