package com.norneno.data.dto

/** The kind of value a form field holds. */
enum class TextDataType { TEXT, PHONE, EMAIL, NUMBER }
