/*
 * Represents a login result as one of three constants, each with a text and an optional user. Enum
 * constants are single shared instances, so the text and user set through the helpers remain for
 * every later use of that constant.
 */
package co.ixdarix.core.data.entity

enum class LoginBoolean(
    var text: String,
    var user: User? = null
) {
    TRUE("true"),
    FALSE("false"),
    ERROR("error");

    companion object {
        /**
         * Maps true to TRUE and false to FALSE, leaving any stored user untouched.
         */
        fun get(bool: Boolean): LoginBoolean {
            return if (bool)
                TRUE
            else
                FALSE
        }

        /**
         * Overwrites ERROR's text in place and returns that same constant.
         */
        fun toError(text: String): LoginBoolean {
            return ERROR.apply {
                this.text = text
            }
        }

        fun toTrue(user: User?): LoginBoolean {
            return TRUE.apply {
                this.user = user
            }
        }
    }


}
