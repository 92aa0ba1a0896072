package com.talvitia.desktop.session

/** Kind of a connection notice (connection lost / restored / given up). */
enum class NoticeKind { Reconnecting, Restored, Failed }
