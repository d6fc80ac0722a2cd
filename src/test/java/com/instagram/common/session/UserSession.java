package com.instagram.common.session;

/** Test stand-in for the host's session object. */
public class UserSession {}
