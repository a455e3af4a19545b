package org.evnenex.tyty.ui

import android.view.KeyEvent
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText

/**
 * TV 遥控器下的 EditText 配置：单行输入，输入法的搜索/完成键或遥控器的确认键提交，
 * 提交后收起输入法，上下方向键可离开输入框。
 */
object TvEditTextHelper {

    fun setup(editText: EditText, onSubmit: (() -> Unit)? = null) {
        editText.isSingleLine = true
        editText.imeOptions = if (onSubmit != null) EditorInfo.IME_ACTION_SEARCH else EditorInfo.IME_ACTION_DONE
        editText.setOnEditorActionListener { view, actionId, event ->
            val enterPressed = event != null &&
                event.action == KeyEvent.ACTION_DOWN &&
                (event.keyCode == KeyEvent.KEYCODE_ENTER || event.keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER)
            if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE ||
                actionId == EditorInfo.IME_ACTION_GO || enterPressed
            ) {
                val imm = view.context.getSystemService(InputMethodManager::class.java)
                imm?.hideSoftInputFromWindow(view.windowToken, 0)
                onSubmit?.invoke()
                true
            } else {
                false
            }
        }
    }
}
