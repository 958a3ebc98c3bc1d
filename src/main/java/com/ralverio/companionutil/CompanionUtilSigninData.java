/*
 * Carries three int codes, all 0 by default, from finishResult back to the caller in the
 * "SigninData" intent extra. Only package code can set them; error and detail are read publicly,
 * the psn code only within the package.
 */
package com.ralverio.companionutil;

import java.io.Serializable;

/** サインインの情報をアクティティを呼び出した呼び出し元と橋渡しをするためのデータクラス */
public class CompanionUtilSigninData implements Serializable {
	private static final long serialVersionUID = 1L;
	/** エラー */
	private int error = 0;
	/** エラー詳細 */
	private int detailError = 0;
	/** PSNエラーコード */
	private int psnError = 0;
	
	public int getDetailError() {
		return detailError;
	}

	public int getError() {
		return error;
	}

	/**
	 * PSNのエラーコードを返却する
	 * @return PSNエラーコード
	 */
	int getPsnError(){
		return psnError;
	}

	void setDetailError(int detailError) {
		this.detailError = detailError;
	}

	/**
	 * エラーを設定する
	 * @param error
	 */
	void setError(int error) {
		this.error = error;
	}
	/**
	 * PSNのエラーコードを設定する
	 * @param psnError
	 */
	void setPsnError(int psnError) {
		this.psnError = psnError;
	}	

	public String toString() {
		// Prints the codes in decimal, e.g. a back press gives
		// "error[0],detailError[0],psnError[0]".
		final StringBuffer buffer = new StringBuffer();
		buffer.append("error[" + getError() + "],");
		buffer.append("detailError[" + getDetailError() + "],");
		buffer.append("psnError[" + getPsnError() + "]");
		return buffer.toString();
	}
}
