// Stand-in for the push service's tag manager type (outside code no registry here serves).
package com.umeng.message.common.inter

interface ITagManager {
    class Result
}
