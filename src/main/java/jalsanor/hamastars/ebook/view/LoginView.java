/*
 * Reuses the bookshelf LoginView unchanged, adding only a pass-through constructor.
 */
package jalsanor.hamastars.ebook.view;

import android.content.Context;

/**
 * 電子書中(例如測驗前)使用的登入畫面，與書櫃的登入畫面相同。
 */
public class LoginView extends wellero.sanmin.view.LoginView {

	public LoginView(Context context) {
		super(context);
	}
}
