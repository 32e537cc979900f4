// Stand-in for the country code picker library's view (not served on the registries here): the app
// only declares a field of this type and never uses it, so the type is all it needs.
package com.rilixtech;

public class CountryCodePicker {
}
