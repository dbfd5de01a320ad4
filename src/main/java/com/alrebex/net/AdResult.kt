package com.alrebex.net

import com.alrebex.RXError
import org.json.JSONArray

class AdResult(val requestId: String, val offers: JSONArray, val error: RXError?)
