package com.opera;

/**
 * Empty class with no fields or methods.
 */
class CertificateHandler$1 {}
