/*
 * Keeps a table from domain name to host records and answers lookups with address strings chosen
 * by the caller's network provider. The two a(String, …) builders append records and return this,
 * so calls can be chained. A lookup fetches the domain's list, narrows it with the provider filter
 * and copies each remaining record's a into an array.
 */
package com.qiniu.android.dns.b;

import com.qiniu.android.dns.Domain;
import com.qiniu.android.dns.NetworkInfo;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Random;

public final class e {
	/**
	 * Keyed by domain name; a list is created on its first add and is never removed.
	 */
	private final Hashtable<String, ArrayList<a_2>> a;
	private final Random b = new Random();

	public e() {
		this.a = new Hashtable<String, ArrayList<a_2>>();
	}

	public String[] a(Domain domain, NetworkInfo info) {
		ArrayList<a_2> list = a.get(domain.domain);
		if (list == null || list.isEmpty()) {
			return null;
		}
		// Null comes back only for an unknown or empty domain; if filtering leaves nothing, e.g.
		// only (y,3) stored and provider 5, the result is an empty array instead.
		list = a(list, info);
		return a(list);
	}

	/**
	 * Records whose b equals a nonzero info.provider win. Failing that, only records with b of 0 are
	 * kept. Example: (x,0),(y,3) with info.provider 3 give [y]; with info.provider 5 they give [x].
	 */
	private ArrayList<a_2> a(ArrayList<a_2> records,
			NetworkInfo info) {
		ArrayList<a_2> generalIp = new ArrayList<a_2>();
		ArrayList<a_2> ispIp = new ArrayList<a_2>();
		for (a_2 r : records) {
			if (r.b == 0) {
				generalIp.add(r);
			}
			if(info.provider != 0 && r.b == info.provider){
				ispIp.add(r);
			}
		}
		if(ispIp.size() != 0){
			return ispIp;
		}
		return generalIp;
	}

	/**
	 * Copies each record's a in list order; an empty list gives an empty array.
	 */
	public String[] a(ArrayList<a_2> records) {
		String[] ips = new String[records.size()];
		for (int i = 0; i < ips.length; i++) {
			ips[i] = records.get(i).a;
		}
		return ips;
	}

	/**
	 * Appends without checking for duplicates, so adding the same record twice makes it appear
	 * twice in lookups.
	 */
	public e a(String domainName, a_2 record) {
		ArrayList<a_2> list = a.get(domainName);
		if(list == null){
			list = new ArrayList<a_2>();
		}
		list.add(record);
		a.put(domainName, list);
		return this;
	}
	
	public e a(String domainName, String address){
		a(domainName, new a_2(address));
		return this;
	}

	/**
	 * Pairs an address string a with a provider code b; b of 0 marks a record offered to every
	 * provider, and equals compares both fields.
	 */
	public static class a_2 {
		public final String a;
		public final int b;

		public a_2(String ip, int isp) {
			this.a = ip;
			this.b = isp;
		}
		
		public a_2(String ip){
			this(ip, 0);
		}

		@Override
		public boolean equals(Object other) {
			if (this == other)
				return true;
			if (other == null || !(other instanceof a_2))
				return false;
			a_2 rec = (a_2) other;
			return a.equals(rec.a) && b == rec.b;
		}
	}
}
