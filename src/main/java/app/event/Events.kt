/*
 * Holds a nullable key and event, and toString prints both in quotes.
 */
package app.event

class Events constructor(var key: String? = null) {
    override fun toString(): String {
        return "Events{" +
                "key='" + key + '\'' +
                ", event='" + event + '\'' +
                '}'
    }

    var event: String? = null
}
