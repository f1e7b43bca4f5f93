package com.norneno.data.dto

/** Where the address screens return once an address is chosen or saved. */
enum class ReturnMenuTypeItem { ORDER_DETAILS, ADDRESS_LIST }
