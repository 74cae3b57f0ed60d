// Stand-in for the quiche binding's quiche_recv_info: the addresses a received datagram travelled between.
package com.jetbrains.quiche.stubs

class quiche_recv_info(val from: sockaddr, val from_len: Int, val to: sockaddr, val to_len: Int)
