// Stand-in for Firebase, which no registry here serves: the entry point that analytics hangs on.
package com.google.firebase

object Firebase
