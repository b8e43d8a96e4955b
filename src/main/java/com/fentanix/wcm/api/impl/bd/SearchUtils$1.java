package com.fentanix.wcm.api.impl.bd;

// compiler-generated helper class; it has no source form
