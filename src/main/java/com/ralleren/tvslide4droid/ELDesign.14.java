package com.ralleren.tvslide4droid;
import java.util.ArrayList;

public class ELDesign extends ELBase {
	private final ELDesign elDesign = this;
	private String injectedDatabaseRoot = null;
	TVStringParserParams parserParams = new TVStringParserParams();
	private int previewIndex = -1;
	private String previewGUID = null;

	public static class XMLDesignBDDItem {
		int	duration = 0;
		int	nbFields = 0;
		/**
		 * There are 1000 slots, of which only the first nbFields are used.
		 */
		public XMLDesignBDDField fields[] = new XMLDesignBDDField[1000];
	}

	/**
	 * This is not static, so each instance reads the enclosing design's injection root, parser
	 * parameters and preview state.
	 */
	public class XMLDesignBDD {
		public String  name = "";
		public String  DonneesMDBFilename = "";
		public String  customDate = "";
		public String  RoomBookingVar = "";
		public String  DonneesTrie = "";
		public String  DonneesFiltre = "";
		public String  DonneesFiltre1 = "";
		public String  typeDonneesEntree = "";
		public int     DonneesFL = 0;
		public int     datasCollectorMode = 0;
		public int     datasCollectorDelai = 0;
		XMLDesignBDDData bddData = new XMLDesignBDDData();
		int number = -1;
		boolean unpacked = false;
		/**
		 * The 1000L makes the product a long.
		 */
		DelayCounter delayCounter = new DelayCounter(TVPrefs.cacheUpdateDelay*1000L);
		boolean isDirList = false;
		boolean isTvtDb = false;
		String injectedName = null;
		String fullName = "";

		public void unpack() {
			// The flag is set only at the very end, so a parse that throws partway runs again on
			// the next call.
			if (unpacked)
				return;

			final String TAG = "ELDesign/unpackXMLDesignBDD " + name;

			// cache mode in the low bits, delay in minutes
			int mode = datasCollectorMode & 0xf;
			// For non-negative values this keeps the low 16 bits as minutes, e.g. 0x1001E gives
			// 30, which is 1800000 ms in mode 2.
			int delay = datasCollectorDelai % 65536;
			if (TVLog.logLevel >= 2) TVLog.i(TAG, "Cache mode " + mode + " delay " + delay);

			switch(mode) {
			case 1:
				if (TVLog.logLevel >= 2) TVLog.i(TAG, "Cache mode: no cache");
				this.delayCounter.setDelay(0);
				break;
			case 3:
				if (TVLog.logLevel >= 2) TVLog.i(TAG, "Cache mode: only cache");
				this.delayCounter.setDelay(0);
				break;
			case 2:
				if (TVLog.logLevel >= 2) TVLog.i(TAG, "Cache mode: custom " + delay + "mn (" + (delay*60*1000) + "ms)");
				this.delayCounter.setDelay(delay*60*1000);
				break;
			default:
				if (TVLog.logLevel >= 2) TVLog.i(TAG, "Cache mode: default");
			}

			XMLDesignBDDData bddData = this.bddData;
			String splitString;
			int seploc, len, ind, voc=0;

			if(!this.customDate.isEmpty()) {
				len = this.customDate.length();
				splitString = this.customDate;
				// Text before "¤" is the date type and text after it is the decimal type. Without
				// a separator, or with nothing after it, the unset field keeps its previous value.
				seploc = splitString.indexOf("¤");
				if(seploc >= 0) {
					bddData.dateType = splitString.substring(0, seploc);
					voc = 1+seploc; if(voc<len) bddData.decimalType = splitString.substring(voc);
				}
			} else {
				bddData.dateType = "";
				bddData.decimalType = "";
			}

			// init
			for(ind = 0; ind < 1000; ind++)
			{
				// 0 is the "unset" value for these four lists. 1000 matches the cap used by every
				// list parsed below.
				bddData.roomBookingVars[ind] = bddData.DonneesTrieVars[ind] = bddData.DonneesFiltreVars[ind] = bddData.DonneesFiltreVars1[ind] = 0;
			}
			bddData.FiltreCond1Var1 = bddData.FiltreCond1Var2 = bddData.FiltreCond2Var1 = bddData.FiltreCond2Var2 = bddData.FiltreCond3Var1 = bddData.FiltreCond3Var2 = bddData.FiltreCond4Var1 = bddData.FiltreCond4Var2 = "";

			// "RoomBookingVariable" (array)
			String varArray = this.RoomBookingVar;
			int max = varArray.length(), i, j, element = 0;

			// Each comma-separated entry fills the next slot. An entry that is not a number leaves
			// 0 but still uses its slot, so later positions stay aligned.
			for(i=0; i<max && element<1000; element++) {
				seploc = eitherAPositiveOrB(varArray.indexOf(",", i), max);
				if(seploc >= i) {
					try { bddData.roomBookingVars[element] = Integer.parseInt(varArray.substring(i, seploc));}
					catch (Exception e1) {}
				}
				i = 1+seploc;
			}

			// "SortField"
			varArray = this.DonneesTrie;
			max = varArray.length(); element = 0;

			for(i=0; i<max && element<1000; element++) {
				seploc = eitherAPositiveOrB(varArray.indexOf(",", i), max);
				if(seploc >= i) {
					try { bddData.DonneesTrieVars[element] = Integer.parseInt(varArray.substring(i, seploc));}
					catch (Exception e1) {}
				}
				i = 1+seploc;
			}

			// "FilterFields"
			// it is an array !
			varArray = this.DonneesFiltre;
			max = varArray.length();

			// The format is four "¤"-separated strings followed by a comma list of field numbers.
			// Parsing stops at the first missing part, and any condition not reached keeps "" from
			// the reset above.
			if(!varArray.isEmpty()) {
				// var1
				i = 0;
				seploc = eitherAPositiveOrB(varArray.indexOf("¤"), max);
				if(seploc >= i) {
					bddData.FiltreCond1Var1 = varArray.substring(i, seploc);
					voc = 1+seploc; if(voc<max) {
						i = voc;

						// var2
						seploc = eitherAPositiveOrB(varArray.indexOf("¤", i), max);
						if(seploc >= i) {
							bddData.FiltreCond1Var2 = varArray.substring(i, seploc);
							voc = 1+seploc; if(voc<max) {
								i = voc;

								// var3
								seploc = eitherAPositiveOrB(varArray.indexOf("¤", i), max);
								if(seploc >= i) {
									bddData.FiltreCond2Var1 = varArray.substring(i, seploc);
									voc = 1+seploc; if(voc<max) {
										i = voc;

										// var4
										seploc = eitherAPositiveOrB(varArray.indexOf("¤", i), max);
										if(seploc >= i) {
											bddData.FiltreCond2Var2 = varArray.substring(i, seploc);
											voc = 1+seploc; if(voc<max) {
												i = voc;

												for(element = 0; i<max && element<1000; element++) {
													seploc = eitherAPositiveOrB(varArray.indexOf(",", i), max);
													if(seploc >= i) {
														try { bddData.DonneesFiltreVars[element] = Integer.parseInt(varArray.substring(i, seploc));}
														catch (Exception e1) {TVLog.e(TAG, "Error parsing filter");}
													}
													i = 1+seploc;
												}
											}
										}
									}
								}
							}
						}
					}
				}
			}

			// "FilterFields1"
			// it is an array !
			varArray = this.DonneesFiltre1;
			max = varArray.length();

			if(!varArray.isEmpty()) {
				// var1
				i = 0;
				seploc = eitherAPositiveOrB(varArray.indexOf("¤"), max);
				if(seploc >= i) {
					bddData.FiltreCond3Var1 = varArray.substring(i, seploc);
					voc = 1+seploc; if(voc<max) {
						i = voc;

						// var2
						seploc = eitherAPositiveOrB(varArray.indexOf("¤", i), max);
						if(seploc >= i) {
							bddData.FiltreCond3Var2 = varArray.substring(i, seploc);
							voc = 1+seploc; if(voc<max) {
								i = voc;

								// var3
								seploc = eitherAPositiveOrB(varArray.indexOf("¤", i), max);
								if(seploc >= i) {
									bddData.FiltreCond4Var1 = varArray.substring(i, seploc);
									voc = 1+seploc; if(voc<max) {
										i = voc;

										// var4
										seploc = eitherAPositiveOrB(varArray.indexOf("¤", i), max);
										if(seploc >= i) {
											bddData.FiltreCond4Var2 = varArray.substring(i, seploc);
											voc = 1+seploc; if(voc<max) {
												i = voc;

												for(element = 0; i<max && element<1000; element++) {
													seploc = eitherAPositiveOrB(varArray.indexOf(",", i), max);
													if(seploc >= i) {
														try { bddData.DonneesFiltreVars1[element] = Integer.parseInt(varArray.substring(i, seploc));}
														catch (Exception e1) {TVLog.e(TAG, "Error parsing filter");}
													}
													i = 1+seploc;
												}
											}
										}
									}
								}
							}
						}
					}
				}
			}

			// "typeDonneesEntree"
			varArray = this.typeDonneesEntree;
			max = varArray.length();

			// each entry: field number, field type, reformat mode, value, output mode, output value, then '$'
			i = 0;
			while(i<max) {
				// field #
				seploc = eitherAPositiveOrB(varArray.indexOf(",", i), max);
				if(seploc < i) break;
				// a field number that cannot be parsed keeps the previous one
				try {element = Integer.parseInt(varArray.substring(i, seploc));}
				catch (Exception e1) {}
				// A field number of 1000 or more ends the whole list, dropping any later entries.
				if(element >= 1000) break;
				i = 1+seploc;
				if(i >= max) continue;

				// field type
				j = eitherAPositiveOrB(varArray.indexOf(",", i), max);
				if(j < i) continue;
				try {bddData.typeDonneesEntree[element] = Integer.parseInt(varArray.substring(i, j));}
				catch (Exception e1) {}

				j++;
				if(j<max) {
					// reformat mode
					seploc = eitherAPositiveOrB(varArray.indexOf(",", j), max);
					if(seploc >= j) {
						try {bddData.typeDonneesEntreeSub[element] = Integer.parseInt(varArray.substring(j, seploc));}
						catch (Exception e1) {}
						j = 1+seploc;
						if(j<max) {
							// value
							seploc = eitherAPositiveOrB(varArray.indexOf(",", j), max);
							if(seploc >= j) {
								String val = varArray.substring(j, seploc);
								voc = 1+seploc;
								if(voc<max) {
									// output mode
									seploc = eitherAPositiveOrB(varArray.indexOf(",", voc), max);
									if(seploc >= voc) {
										if(!val.isEmpty() && (val.charAt(0) != ',')) {
											bddData.typeDonneesEntreeSubVal[element] = val;
										} else {
											bddData.typeDonneesEntreeSubVal[element] = "";
										}
										try {bddData.typeDonneesSortieSub[element] = Integer.parseInt(varArray.substring(voc, seploc));}
										catch (Exception e1) {}
										j = 1+seploc;
										if(j<max) {
											bddData.typeDonneesSortieSubVal[element] = "";
											// output value: a literal up to the '$' delimiter
											if(varArray.charAt(j) != '$') {
												while(j<max && varArray.charAt(j) != '$') bddData.typeDonneesSortieSubVal[element] += varArray.charAt(j++);
											} else {
												j = eitherAPositiveOrB(varArray.indexOf("$", j), max);
											}
										}
									} else j = voc;
								} else j = voc;
							}
						}
					}
				}
				ind = bddData.typeDonneesEntree[element];
				// After an entry, the cursor must be on '$' or at the end. Anything else stops
				// parsing.
				if(j<max && varArray.charAt(j) != '$') break;
				// Skips the '$' so the next entry starts on its field number.
				i = 1+j;
			}

			// Only DonneesFL 6 takes part in injection. Recordset 0 takes the injected root as is;
			// others look for a same-named file in the injection's directories. The result is
			// cached in TVPrefs.injectionList under (database directory, injection directory). A
			// cached "" means "searched, nothing found", while null means "not cached yet".
			if (DonneesFL == 6) {
				String injection = ELDesign.this.injectedDatabaseRoot;

				if (this.number == 0) {
					this.injectedName = injection;
				} else if (injection != null && DonneesMDBFilename.toLowerCase().startsWith("tvtcloud:")) {
					String bddRoot = getBDDRootName(DonneesMDBFilename);
					if (TVLog.logLevel >= 2) TVLog.i("ELDesign/bddInjection", "Checking BDD file for " + bddRoot + " injection " + injection);
					String splitInjRoot[], splitBDDRoot[];
					splitInjRoot = injection.split("/");
					splitBDDRoot = bddRoot.split("/");
					if ((splitInjRoot.length > 0) && (splitBDDRoot.length > 0)) {
						// assemble what would be the local url with this bdd file and the injection
						String originalBDDUrl = assembleUrl(splitBDDRoot, splitBDDRoot.length-1);
						String injectionRoot = assembleUrl(splitInjRoot, splitInjRoot.length-1);

						String retrievedInjection = TVPrefs.injectionList.getInjection(originalBDDUrl, injectionRoot);

						if (retrievedInjection == null) {
							// not found in cache, compute and cache result
							int indLast = splitBDDRoot.length-1;
							String indLastValue = splitBDDRoot[indLast];
							// check each injection, from the deepest directory up
							ind = splitInjRoot.length-1;
							while (ind > 0) {
								String inj = assembleUrl(splitInjRoot, ind) + indLastValue;
								String remFile = TVStringParser.staticParseString("TVTCloud:medias/misc/databases/"+inj, 0, 0, 0, ELDesign.this.parserParams);
								if (TVLog.logLevel >= 2) TVLog.i("ELDesign/bddInjection", "Checking "+ remFile);
								// Any non-zero result counts as absent and moves one directory up.
								if (TVUtils.checkRemoteFile(remFile) != 0) {
									ind--;
									continue;
								}
								if (TVLog.logLevel >= 2) TVLog.i("ELDesign/bddInjection", "Found BDD file at "+ remFile);
								if (TVLog.logLevel >= 2) TVLog.i("ELDesign/bddInjection", "Injecting BDD "+ inj);
								if (TVLog.logLevel >= 2) TVLog.i("ELDesign/bddInjection", "Caching injection " + inj +
									" bddPath " + originalBDDUrl + " mstPath " + injectionRoot);

								TVPrefs.injectionList.addInjection(originalBDDUrl, injectionRoot, inj);
								this.injectedName = inj;
								ind--;
								break;
							}

							if (ind == 0) {
								// mark that there is no injection, so that we do not check the directories every time
								TVPrefs.injectionList.addInjection(originalBDDUrl, injectionRoot, "");
							}
						} else {
							if (TVLog.logLevel >= 2) TVLog.i("ELDesign/bddInjection", "Injection "+ retrievedInjection + " was in cache");
							if (!retrievedInjection.isEmpty()) {
								this.injectedName = retrievedInjection;
							}
						}
					} else if (TVLog.logLevel >= 2) TVLog.i("ELDesign/bddInjection", "Not injected: bad url format");
				} else if (TVLog.logLevel >= 2) TVLog.i("ELDesign/bddInjection", "No injection");
			}
			this.unpacked = true;
		}

		/**
		 * Joins the first min(maxInd, length-1) segments, each followed by "/", so the last
		 * element is never included.
		 */
		private String assembleUrl(String srcTab[], int maxInd) {
			int ind;
			String result = "";
			for (ind = 0 ; ind < Math.min(maxInd, srcTab.length-1) ; ind++) {
				result += srcTab[ind] + "/";
			}
			return result;
		}

		private String getBDDRootName(String complete) {
			String result = complete;
			String activeDbStr = "medias/misc/databases/";

			int pos = result.toLowerCase().indexOf(activeDbStr);

			// The marker is matched ignoring case and only when it is not at index 0, e.g.
			// "TVTCloud:medias/misc/databases/a/b.xml" gives "a/b.xml".
			if (pos > 0) {
				result = result.substring(pos+activeDbStr.length());
			}

			return result;
		}

		/**
		 * An injected name takes precedence. A relative one is resolved under the cloud databases
		 * folder. As a side effect, fullName gets the unresolved name with variables replaced,
		 * which is kept apart from the returned URL.
		 */
		public String getXMLDBUrl() {
			final String TAG = "ELDesign/getXMLDBUrl";
			String result;

			if (this.injectedName != null) {
				if (TVLog.logLevel >= 2) TVLog.i(TAG, "From " + this.injectedName + " for " + this.number);
				this.fullName = this.injectedName;
				if (TVLog.logLevel >= 2) TVLog.i(TAG, "Recordset has an injected file name: " + this.injectedName);
				String lcInjectedName = this.injectedName.toLowerCase();
				if (lcInjectedName.startsWith("tvtcloud:") || lcInjectedName.contains("://")) {
					// do not reencode if TVTCloud or full url
					result = TVStringParser.staticParseString(this.injectedName, 0, 0, 0, ELDesign.this.parserParams);
				} else {
					result = TVStringParser.staticParseString("TVTCloud:medias/misc/databases/"+ this.injectedName, 0, 0, 0, ELDesign.this.parserParams);
				}
			} else {
				this.fullName = this.DonneesMDBFilename;
				if (TVLog.logLevel >= 2) TVLog.i(TAG, "Name from DonneesMDBFilename for " + this.number + ": >"+ this.fullName +"<");
				result = TVStringParser.staticParseString(this.DonneesMDBFilename, 0, 0, 0, ELDesign.this.parserParams);
			}

			if (TVLog.logLevel >= 2) TVLog.i(TAG, "Managing variables for " + this.number + " in " + this.fullName);

			// manage variables
			if(this.fullName != null)
				this.fullName = TVStringParser.replaceUserVariables(
										TVStringParser.replaceVariables(this.fullName, ELDesign.this.parserParams),
										ELDesign.this.parserParams);

			if (TVLog.logLevel >= 2) TVLog.i(TAG, "XML URL: " + result + " - Original URL: " + this.fullName);

			return result;
		}

		/**
		 * Used only for TVT databases. A "validate" field of "false" drops the row only when there
		 * is no preview and no master ID. For row 0 only, the "id" must match the preview index or
		 * the master ID.
		 */
		public boolean isValidated(int i, XMLDesignBDDItem element) {

			int index, val = -1;

			if (isTvtDb) {
				for(index = 0; index < element.nbFields; index++) {
					if (ELDesign.this.previewGUID == null && ELDesign.this.masterDB.tvtID < 0 &&
						this.bddData.fieldInfo[index].name.equalsIgnoreCase("validate") &&
						element.fields[index].getValue().equalsIgnoreCase("false"))
					{
						return false;
					} else if (this.bddData.fieldInfo[index].name.equalsIgnoreCase("id")) {
						try {val = Integer.parseInt(element.fields[index].getValue());}
						catch (Exception e) {
							// Falls back to truncating a decimal, e.g. "12.0" gives 12. An
							// unreadable id becomes -1.
							try {val = (int) Float.parseFloat(element.fields[index].getValue());}
							catch (Exception e1) {val = -1;}
						}
						if (i == 0 && ELDesign.this.previewGUID != null && val != ELDesign.this.previewIndex) {
							return false;
						} else if (i == 0 && ELDesign.this.masterDB.tvtID >= 0 && val != ELDesign.this.masterDB.tvtID) {
							return false;
						}
					}
				}
			}

			return true;
		}

		/**
		 * Returns -1 for a null element, for non-TVT data, or when no "dur" can be read. An
		 * ignored recordset gives 0. With a master ID it gives the design's duration divided by
		 * 1000, e.g. 15000 gives 15. There is no break, so the last "tvtcond" field decides.
		 */
		public long getDuration(XMLDesignBDDItem element) {
			if (element == null) return -1;
			long defaultDuration = -1;

			if(isTvtDb) {
				if(ELDesign.this.masterDB.tvtID < 0) {
					int val, i;
					boolean isIgnored = isBDDIgnored(this.name);
					if (!isIgnored) {
						for(i=0; i<element.nbFields; i++) {
							if (this.bddData.fieldInfo[i].name.toLowerCase().equals("tvtcond")) {
								final String value = element.fields[i].getValue();
								defaultDuration = -1;
								try { val=Integer.parseInt(TVUtils.getCondValue(value, "dur")); defaultDuration=val;}
								catch(Exception e){}
							}
						}
					} else defaultDuration = 0;
				} else defaultDuration = ELDesign.this.elDesign.duration/1000;
			}
			return defaultDuration;
		}

		/**
		 * Only the first "tvtcond" field is checked. A row without one is always shown.
		 */
		public boolean shouldBeDisplayedNow(XMLDesignBDDItem element) {
			if (!isTvtDb) return true;
			int i;
			boolean show = true;
			for(i=0; i<element.nbFields; i++) {
				if (this.bddData.fieldInfo[i].name.toLowerCase().equals("tvtcond")) {
					final String value = element.fields[i].getValue();
					show = TVUtils.checkConditions(value);
					break;
				}
			}
			return show;
		}

		/**
		 * Depth first, with each parent added before its children. Children are rows of type "1"
		 * whose "level" equals the parent's id.
		 */
		public void findValidDirIDs(String rootID, ArrayList<String> idList) {
			idList.add(rootID);
			for (int i = 0 ; i < this.bddData.nombre ; i++) {
				if ("1".equals(getValueNoOrder(i, "type")) && rootID.equals(getValueNoOrder(i, "level"))) {
					String id = getValueNoOrder(i, "id");
					if (id != null) {
						findValidDirIDs(id, idList);
					}
				}
			}
		}

		/**
		 * The directory match ignores case. Rows without a "level", and recordsets that are not
		 * directory lists, always pass.
		 */
		public boolean isInDirList(int i, ArrayList<String> dirList) {
			if (this.isDirList) {
				final String directoryName = getValueNoOrder(i, "level");
				if (directoryName != null) {
					for (int j = 0 ; j < dirList.size() ; j++) {
						if (dirList.get(j).equalsIgnoreCase(directoryName)) {
							return true;
						}
					}
					return false;
				}
			}
			return true;
		}

		public boolean update(int i) {return update(i, null, false);}

		public boolean update(int i, boolean preview) {return update(i, null, preview);}

		public boolean update(int i, String rootpath, boolean preview) {return update(i, rootpath, preview, false);}
	}

}
