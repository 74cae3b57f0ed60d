// Stand-in for the quiche binding's quiche_send_info: where quiche_conn_send reports the addresses of the
// packet it wrote. The stand-in keeps them in fields, not in the memory the structure is made over.
package com.jetbrains.quiche.stubs

import com.sun.jna.Pointer

class quiche_send_info(val memory: Pointer) {
  var from: sockaddr? = null
  var to: sockaddr? = null
}
