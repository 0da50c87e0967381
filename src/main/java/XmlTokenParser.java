/*
 * Turns a UTF-8 XML response into updates of static fields on WalletMidlet and returns a status
 * message. parseResponse decodes the bytes and calls setInput. processResponse then pulls tokens
 * with nextToken and, depending on the mode given to the constructor, fills or updates provider
 * lists, payment history, the outbox, bills, the balance and profile fields, and ends with saves
 * that depend on the mode. nextToken sits on a small pull tokenizer: peekChar and readChar supply
 * characters with up to two characters of look-ahead, parseNext reads one raw token, and the read
 * helpers share one text buffer that getText exposes. name, the attributes and the text describe
 * only the current token, so each handler reads them before it calls nextToken again.
 */
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Hashtable;
import java.util.Vector;

/** Very simple non-validating XML parser.
 */
public final class XmlTokenParser {
	
	/**
	 * Predefined entity names mapped to their replacement text; setInput installs them and
	 * readEntity looks names up here.
	 */
	private Hashtable entities;
	/**
	 * Number of open elements. readStartTag raises it, and parseNext lowers it one call after an
	 * end tag, so the closed level is still on the stacks while that end tag is reported.
	 */
	private int depth;
	/**
	 * Element stack with four slots per open level (prefix, namespace, name and the name as read),
	 * starting at index depth*4. For example the second level, depth 1, uses slots 4 to 7.
	 */
	private String[] names = new String[0x10];
	/**
	 * Per-level integers; each new level starts with the value of its parent level.
	 */
	private int[] namespaces = new int[4];
	private Reader reader;
	/**
	 * Characters read from reader in chunks. bufferPos is the next unread one and bufferLimit the
	 * count filled by the last read.
	 */
	private char[] buffer = new char[8192];
	private int bufferPos;
	private int bufferLimit;
	/**
	 * Shared scratch buffer. readName and attribute values append here and then reset textPos,
	 * while text and entity content stay from index 0 until nextToken starts the next token.
	 */
	private char[] textBuffer = new char[128];
	private int textPos;
	private int eventType;
	/**
	 * Stays true while every appended character is at or below 32, so parseNext can mark
	 * whitespace-only text outside any element.
	 */
	private boolean onlyWhitespace;
	private String prefix;
	private String namespace;
	private String name;
	/**
	 * Set by a self-closing tag; the next parseNext then reports an end tag with the same name
	 * without reading input.
	 */
	private boolean degenerate;
	private int attributeCount;
	/**
	 * Four slots per attribute: prefix "", namespace null, name and value, read through
	 * getAttributeName and getAttributeValue.
	 */
	private String[] attributes = new String[16];
	/**
	 * Counts levels passed over while readEndTag searches the stack for a misplaced or differently
	 * cased end tag; it is reset to 0 when no level matches.
	 */
	private int unwindCount = 0;
	/**
	 * Up to two look-ahead characters after line-end translation; pushbackCount says how many are
	 * valid.
	 */
	private int[] pushback = new int[2];
	private int pushbackCount;
	/**
	 * Set after a carriage return so that a following line feed is dropped and CR LF yields a
	 * single line feed.
	 */
	private boolean lastWasCr;
	/**
	 * True when the last named entity was not found in entities, in which case readEntity appended
	 * nothing for it.
	 */
	private boolean entityUnknown;
	private boolean captureName;
    /**
     * Response kind chosen by the caller; processResponse picks its handlers and its final save
     * step from it.
     */
    private int mode;    
    /**
     * Cleared when nextToken reports end of document and never set back, so an instance reads only
     * one response.
     */
    private boolean running=true; 
    /**
     * Message that parseResponse returns; handlers overwrite it as they recognize elements.
     */
    String pr;
    /**
     * Id of the provider group currently open in mode 17; providers and groups record it as their
     * groupId.
     */
    private int prId=0;
    /**
     * Holds the enclosing group ids while prvgrp elements nest, so the end of a group restores its
     * parent's id.
     */
    private Vector groupStack = new Vector();
    /**
     * Previous provider and form field vectors, kept here when mode 17 starts replacing them with
     * new ones.
     */
    Vector oldProviders = new Vector();
    Vector oldFormFields = new Vector();
        
    // Token types: 1 = end of document, 2 = start tag, 3 = end tag, 4 = text.
    private void processResponse() {
    	// prN turns 1 at the first provider token, so the old provider lists are swapped out only
    	// once per response.
    	int prN = 0;
    	// Modes 8 and 31 rebuild the displayed payment list, so it is emptied before any token is
    	// read.
    	if(mode == 8||mode == 31) WalletMidlet.paymentHistory.menuItems.removeAllElements();
    	// pr starts as a failure message and keeps it if no handler below recognizes an element.
    	pr = "Не удаётся проверить ответ";
    	
        // Each pass reads one token. A handler that consumes a whole subtree leaves event and name
        // at that subtree's closing token, and the later tests in the same pass then see that
        // token.
        while (running) {        
            try {                                                         
                int event;                
                // Text tokens leave name null, so the name test on the provider branch throws on
                // them. That exception, and any other one such as a bad number, is caught at the
                // bottom of the loop, and reading resumes with the next token.
                if ((event = nextToken()) != 1) {                	
                    // The configuration id is the text right after the start tag. Outside mode 17
                    // a different id is stored and saved. If a non-empty id was stored before,
                    // configChanged is also set and an update check thread starts; for example
                    // stored "" and received "7" only stores "7".
                    if (event == 2 && name.startsWith("configuration-id")) {                    	
                    	event = nextToken();
                    	String nt = getText().trim();           
                    	if(!WalletMidlet.profile.configurationId.equals(nt)&&17!=mode){                    			
                            if(!WalletMidlet.profile.configurationId.equals("")){
                            	WalletMidlet.requestThread.configChanged=true;
                                Navigator.midlet.updateChecker = new UpdateCheckThread();
                                Navigator.midlet.updateChecker.start(); 
                            }   
                            WalletMidlet.profile.configurationId = nt;               
                            WalletMidlet.profile.requestSave(); 
                    	}                                                           
                    }else if (34 == mode && name.startsWith("w-list")&&event== 2) {
                    	    // Mode 34 rebuilds walletNames from the w-list. Each w start tag maps
                    	    // its id attribute to its name attribute, and the loop ends at the
                    	    // w-list end tag or at end of document.
                    	    WalletMidlet.walletNames.clear();
                    	    while ((!"w-list".equals(name)||event!= 3)&&event!= 1) {
                            	event = nextToken();
                            	if("w".equals(name)&&event== 2){
                            		Hashtable t2= new Hashtable();                    	        	
                    	        	for (int i = 0; i < attributeCount; i++) {
                    	        		t2.put(getAttributeName(i), getAttributeValue(i));                    	        		                	        		
                    	        	}
                    	        	WalletMidlet.walletNames.put((String) t2.get("id"), t2.get("name"));
                            	}                    	                    	
                    	    }                  
                    	
                    }
                    // A payment start tag in mode 10, 110, 8 or 31; startsWith also accepts
                    // payments-list. Its attributes give the transaction number, result code and
                    // final status used below.
                    if (event == 2 &&(name.startsWith("payment"))&&(10== mode||110== mode||8== mode||31== mode)) {                    	   
            	        Hashtable t2= new Hashtable();                    	        	
            	        for (int i = 0; i < attributeCount; i++) {
            	        	t2.put(getAttributeName(i), getAttributeValue(i));                    	        		                	        		
            	        }
            	        int state = 0;
            	        String trn = (String) t2.get("transaction-number");  
            	        String errCode = (String) t2.get("result-code");
            	        String finish = (String) t2.get("final-status");  
            	        pr = "Отчет загружен!";
            	        // Mode 31 with payments-list builds one list entry per payment element.
            	        // Each entry is linked to the provider whose number is 99 (c stays null
            	        // when there is none) and starts with errorCode "0" and status 0.
            	        if(31 == mode && name.startsWith("payments-list")){
            	        	BillRecord c =null;
            	        	for (int i = 0; i < WalletMidlet.providerStore.providers.size(); i++) {
            	                if (((BillRecord)WalletMidlet.providerStore.providers.elementAt(i)).number==99) {
            	                    c = (BillRecord)WalletMidlet.providerStore.providers.elementAt(i);
            	                    break;
            	                } 
            	            } 
            	        	// Runs until an end tag whose name starts with payments- or until end
            	        	// of document.
            	        	while((event!=3||!name.startsWith("payments-"))&&event!=1){            	        		
            	        		event = nextToken();
            	        		if(event==2&&name.equals("payment")){            	        			
                	        		CatalogEntry p = new CatalogEntry();
                	        		WalletMidlet.paymentHistory.menuItems.addElement(p);
                	        		p.provider = c;
                	        		p.errorCode="0";
                        	        p.status = 0;            	        		
                	        		// The child tags txn-id, from-agt, to-amount, comment and
                	        		// txn-date each take the text that follows. from-agt fills
                	        		// both the extras entry and name, and to-amount fills both
                	        		// amounts. After a matched tag the next pass sees the text
                	        		// token, and the else branch moves on.
                	        		while((event!=3||!name.equals("payment"))&&event!=1){            	        			
                	        			if(event==2&&name.startsWith("txn-id")){
                	        				event = nextToken();
                    	        			p.recordNumber=Long.parseLong(getText());                    	        			
                	        			} else if(event==2&&name.startsWith("from-agt")){
                	        				event = nextToken();
                    	        			p.extras.put("От:",getText());  
                    	        			p.name=getText();  
                	        			}else if(event==2&&name.startsWith("to-amount")){
                	        				event = nextToken();
                    	        			p.amount=getText();
                    	        			p.creditedAmount = p.amount;                    	        			
                	        			}else if(event==2&&name.startsWith("comment")){
                	        				event = nextToken();
                    	        			p.comment=getText();                    	        			
                	        			}else if(event==2&&name.startsWith("txn-date")){
                	        				event = nextToken();
                    	        			p.createdText=getText();                    	        			
                	        			}else 
                	        				event = nextToken();                	        			
                	        		}
                	        	}   
            	        	}            	        	
            	        }
            	        // Mode 8 with a single payment element reads one entry: the amount under
            	        // from, the credited amount, account number and provider under to, plus
            	        // the transaction number and date, up to the end tag whose name starts
            	        // with payment. Every other case here takes the status attribute as state
            	        // instead, while mode 8 leaves state at 0.
            	        if(8 == mode&&!name.startsWith("payments-list")){
	        	        	CatalogEntry p = new CatalogEntry();
	        	            p.status = 0;
	        	            WalletMidlet.paymentHistory.menuItems.addElement(p);
	        	            while((event!=3||!name.startsWith("payment"))&&event!=1){
	        	            	if(event==2&&name.startsWith("from")){
	        	            		while((event!=3||!name.startsWith("from"))&&event!=1){
	        	            			if(event==2&&name.startsWith("amount")){
	        	            				event = nextToken();
	                    	        		p.amount=getText();                    	        			
	            	        			}
	        	            			event = nextToken();
	        	            		}
	        	            	}if(event==2&&name.startsWith("to")){
	        	            		while((event!=3||!name.startsWith("to"))&&event!=1){
	        	            			if(event==2&&name.startsWith("amount")){
	        	            				event = nextToken();
	                    	        		p.creditedAmount=getText();                    	        			
	            	        			}
	        	            			if(event==2&&name.startsWith("account-number")){
	        	            				event = nextToken();
	                    	        		p.name=getText();                    	        			
	            	        			}
	        	            			// service-id selects the provider whose number equals it;
	        	            			// p.provider stays null if none matches.
	        	            			if(event==2&&name.startsWith("service-id")){
	        	            				event = nextToken();
	                    	        		int set=Integer.parseInt(getText());  
	                    	        		for (int i = 0; i < WalletMidlet.providerStore.providers.size(); i++) {
	                    	                    if (((BillRecord)WalletMidlet.providerStore.providers.elementAt(i)).number==set) {
	                    	                        p.provider = (BillRecord)WalletMidlet.providerStore.providers.elementAt(i);
	                    	                        break;
	                    	                    } 
	                    	                }  
	            	        			}
	        	            			event = nextToken();
	        	            		}
	        	            	}
	        	            	if(event==2&&name.startsWith("transaction-number")){
	        	            		event = nextToken();
	                	        	p.recordNumber = Long.parseLong(getText());	        	                
	        	            	}
	        	            	if(event==2&&name.startsWith("txn-date")){
	        	            		event = nextToken();
	                	        	p.createdText=getText();	        	                
	        	            	}
	           	        		event = nextToken();  
	        	            }
            	        }else state = Integer.parseInt((""+t2.get("status")).trim());
            	        // Mode 10 updates a matching outbox entry only once state reaches 25. status
            	        // becomes 2 when the result code is "0" and 1 otherwise, and errorCode always
            	        // gets the code.
            	        if(10 == mode) for (int i = 0; i < WalletMidlet.paymentQueue.queuedPayments.size(); i++) {
            	        	            	        		
  	        	        	// Entries are matched by comparing recordNumber as decimal text with
  	        	        	// the transaction-number attribute. state must be at least 25, so a
  	        	        	// payment reported with status 20 leaves the entry unchanged.
  	        	        	if (("" + ((CatalogEntry)WalletMidlet.paymentQueue.queuedPayments.elementAt(i)).recordNumber).equals(trn)&&state>=25) {
  	        	        		if ("0".equals(errCode.trim())) {
  	        	        			((CatalogEntry)WalletMidlet.paymentQueue.queuedPayments.elementAt(i)).status=2; 
  	        	        		}else {
  	        	        			((CatalogEntry)WalletMidlet.paymentQueue.queuedPayments.elementAt(i)).status=1;
  	        	        		}  	        	        		
  	        	        		((CatalogEntry)WalletMidlet.paymentQueue.queuedPayments.elementAt(i)).errorCode = errCode;
  	        	        	}
  	        	        }
            	        else for (int i = 0; i < WalletMidlet.paymentHistory.payments.size(); i++) {
            	        				
  	        	        	// Other modes update history. status becomes 0 for code "0" with a final
  	        	        	// status, 2 while the status is not final, and 1 for a nonzero code
  	        	        	// with a final status. Other combinations leave status as it was.
  	        	        	if (("" + ((CatalogEntry)WalletMidlet.paymentHistory.payments.elementAt(i)).recordNumber).equals(trn.trim())) {
  	        	        		// For example code "5" with final-status "true" gives status 1,
  	        	        		// and code "5" with "false" gives status 2.
  	        	        		if ("0".equals(errCode.trim())&&"true".equals(finish.trim())) {
  	        	        			((CatalogEntry)WalletMidlet.paymentHistory.payments.elementAt(i)).status=0;
  	        	        		}else if("false".equals(finish.trim())){
  	        	        			((CatalogEntry)WalletMidlet.paymentHistory.payments.elementAt(i)).status=2;
								}else if(!"0".equals(errCode) && "true".equals(finish.trim())){
									((CatalogEntry)WalletMidlet.paymentHistory.payments.elementAt(i)).status=1;  	
  	        	        		}
  	        	        		((CatalogEntry)WalletMidlet.paymentHistory.payments.elementAt(i)).errorCode = errCode;  	        	        		
  	        	        		// Entries with providerId 501 also take the payment's code
  	        	        		// attribute.
  	        	        		if(((CatalogEntry)WalletMidlet.paymentHistory.payments.elementAt(i)).providerId== 501) ((CatalogEntry)WalletMidlet.paymentHistory.payments.elementAt(i)).extras.put("code", t2.get("code"));
  	        	        	}
  	        	        }                    	                  	     
                    } else if (name.startsWith("prv") && 17== mode) {
                    	// On the first provider token, the current providers and fields are kept
                    	// in oldProviders and oldFormFields and replaced by empty vectors.
                    	if(prN==0){
                    		oldProviders=WalletMidlet.providerStore.providers;
                    		oldFormFields=WalletMidlet.providerStore.formFields;
                    		WalletMidlet.providerStore.providers = new Vector();                    		
                            WalletMidlet.providerStore.formFields = new Vector();                          				
                    	}
                    	prN=1;
                    	Hashtable t2= new Hashtable();
                    	 // While the new list is empty, prId goes back to 0, the top level.
                    	 if(0==WalletMidlet.providerStore.providers.size()) prId= 0;
            	        BillRecord c = null;
            	        DataRecord s;
            	        // prv and prvpin create a provider record from the attributes pid, pn,
            	        // pos, com and the optional c. pid and pos must be integers; otherwise
            	        // parseInt throws and the outer catch drops the token.
            	        if ((event== 2&&(name.equals("prv") || name.equals("prvpin")))) {
            	        	for (int i = 0; i < attributeCount; i++) {
            	        		t2.put(getAttributeName(i), getAttributeValue(i));
            	        	}            	        	
            	        	
            	        	c = new BillRecord();
            	        	c.number = Integer.parseInt((String) t2.get("pid"));
            	        	c.name = (String) t2.get("pn");
            	        	c.sortOrder = Integer.parseInt((String) t2.get("pos"));
            	        	c.note = (String) t2.get("com");
            	        	c.groupFlag = 0;
            	        	if (t2.containsKey("c"))
            	        		c.reference = (String) t2.get("c");
            	        	
            	        	// groupId records the enclosing group id.
            	        	c.groupId = prId;
            	        	
            	        	if (name.equals("prvpin"))
            	        		c.revision = 1;
							// A child fgrp sets fieldGroup and sum replaces reference. The loop
							// stops at the closing prv or prvpin tag; a failed parse here ends the
							// scan early, but the record is still added.
							try {
								while((event!= 3|| (!name.equals("prv") && !name.equals("prvpin")))&&event!= 1){
									event = nextToken();
									if (event== 2&&name.startsWith("fgrp")) {
										event = nextToken();
										c.fieldGroup = Integer.parseInt(getText().trim());
									}
									if (event== 2&&name.equals("sum")) {
										event = nextToken();
										c.reference = getText();
									}
								}
							} catch (Exception e) {
							}                    	        
                	        pr ="Конфигурация загружена !"; 
            	        	// Inserting at index 0 puts providers in reverse document order; prv A
            	        	// followed by prv B ends up as B, A.
            	        	WalletMidlet.providerStore.providers.insertElementAt(c, 0);
            	        	// History and outbox entries are relinked to the new provider object
            	        	// by matching providerId.
            	        	for (int j = 0; j < WalletMidlet.paymentHistory.payments.size(); j++) {            	                    	        		
                	        	if (((CatalogEntry)WalletMidlet.paymentHistory.payments.elementAt(j)).providerId ==c.number) {
                	        		((CatalogEntry)WalletMidlet.paymentHistory.payments.elementAt(j)).provider=c;
                                }
                            }            	        	
            	        	for (int j = 0; j < WalletMidlet.paymentQueue.queuedPayments.size(); j++) {            	                    	        		
                	        	if (((CatalogEntry)WalletMidlet.paymentQueue.queuedPayments.elementAt(j)).providerId ==c.number) {
                	        		((CatalogEntry)WalletMidlet.paymentQueue.queuedPayments.elementAt(j)).provider=c;
                                }
                            }
            	        } else if (event== 2&&name.equals("prvgrp")) {
            	        	// A group record carries groupFlag 1 and the id of the group around
            	        	// it. Its own id becomes prId for everything inside it until the
            	        	// matching end tag.
            	        	t2.clear();
            	        	for (int i = 0; i < attributeCount; i++) {            	                    	        		
            	        		t2.put(getAttributeName(i), getAttributeValue(i));
            	        	}            	        	
            	        	c = new BillRecord();
            	        	c.number = Integer.parseInt((String) t2.get("id"));
            	        	c.groupId = prId;
            	        	groupStack.addElement(new Integer(prId));
            	        	prId = c.number;
            	        	c.name = (String) t2.get("name");
            	        	c.sortOrder = Integer.parseInt((String) t2.get("pos"));
            	        	c.groupFlag = 1;
            	        	WalletMidlet.providerStore.providers.insertElementAt(c, 0);            	        	
            	        } else if (event== 3&&name.equals("prvgrp")) {
							// The end of a group pops the id saved at its start; the cast relies
							// on auto-unboxing of Integer.
							prId = (Integer) groupStack.elementAt(groupStack.size() - 1);
							groupStack.removeElementAt(groupStack.size() - 1);															
            	        } else if (event== 2&&name.equals("prvfgrp")) {
            	        	// In a field group, each field element adds a form field whose rank is
            	        	// the group id. fn, fm and ft give key, text and label, and fl must be
            	        	// an integer. A field that fails to parse is skipped, and scanning
            	        	// goes on up to the closing prvfgrp.
            	        	t2.clear();
            	        	for (int i = 0; i < attributeCount; i++) {            	                    	        		
            	        		t2.put(getAttributeName(i), getAttributeValue(i));
            	        	}
            	        	int gr = Integer.parseInt((String) t2.get("id"));
            	        	while((event!= 3||!name.equals("prvfgrp"))&&event!= 1){
            	        		try{
                	        		if(event== 2&&name.equals("field")){                	        			
                	        			t2.clear();
                	        			for (int i = 0; i < attributeCount; i++) t2.put(getAttributeName(i), getAttributeValue(i));
                	        			s = new DataRecord();
                	        			s.key = (String) t2.get("fn");
                	        			s.text = (String) t2.get("fm");    	        			
                	        			s.label = (String) t2.get("ft");
                	        			s.position = Integer.parseInt((String) t2.get("fl"));         
                	        			s.rank = gr;
               	     		       			WalletMidlet.providerStore.formFields.addElement(s);
                	        		}
                	        		event = nextToken();
            	        		}catch(Exception e){event = nextToken();}
            	        	}
            	        }       
                    }else if(event== 2&&name.startsWith("extra") && 3 == mode){
            	        	// Mode 3 reads the balance only when the first attribute is
            	        	// name="BALANCE". The text after the tag goes through
            	        	// FormatUtil.parseFixed and into the message.
            	        	if(getAttributeName(0).equals("name")&&getAttributeValue(0).equals("BALANCE")){
            	        		event = nextToken();
            	        		String text;
                	        	WalletMidlet.balance = FormatUtil.parseFixed(text = getText());                	        	
                	        	pr = "Ваш баланс \n" + text;
            	        	}
                    }else if(event== 2&&name.startsWith("result-code") && 20 == mode){
            	        	// Mode 20 takes the message from errorMessages, looked up with the
            	        	// untrimmed text, and a code with no entry yields the string "null".
            	        	// Code "0" sets registrationState to "0" and saves it, and code "299"
            	        	// makes the message the code itself.
            	        	event = nextToken();
            	        	String rc = getText().trim();
            	        	pr = ""+WalletMidlet.errorMessages.get(getText());
            	        	if(rc.equals("0")){
            	        		WalletMidlet.profile.registrationState = "0";
            	                WalletMidlet.profile.requestSave(); 
            	        	} 
            	        	else if(rc.equals("299")) pr=rc;
            	        	
                    }                    
                    else if(event== 2&&name.startsWith("result-code") && 120 == mode){
            	        	// Mode 120 sets registrationState to "1" and saves it on code "0",
            	        	// then looks up the message as mode 20 does.
            	        	event = nextToken();
            	        	if(getText().trim().equals("0")){
            	        		WalletMidlet.profile.registrationState = "1";
            	                WalletMidlet.profile.requestSave(); 
            	        	}
            	        	pr = ""+WalletMidlet.errorMessages.get(getText());
                    }
                    else if(event== 2&&name.startsWith("item-list")) {
                	        	 // In any mode, item-list replaces history and queue: each item
                	        	 // start tag appends its first attribute value to queue and its
                	        	 // second to history.
                	        	 WalletMidlet.history.removeAllElements();
                	        	 WalletMidlet.queue.removeAllElements();
                	        	 while(!((event = nextToken()) == 3&&name.startsWith("item-list"))&&event!= 1){                        	
                        	        if(event== 2&&name.startsWith("item")){
                        	        	WalletMidlet.queue.addElement(getAttributeValue(0));
                        	        	WalletMidlet.history.addElement(getAttributeValue(1));
                        	        }
                        	     
                	        	 }
                    }
                    else if(event== 2&&name.startsWith("account-list")) {
            	        	 // account-list replaces history with one TransactionRecord per
            	        	 // account element, filled from the child tags id, term-ransaction,
            	        	 // amount, bill-date, comment and status. id and term-ransaction must
            	        	 // parse as long and status as int.
            	        	 WalletMidlet.history.removeAllElements();
            	        	 while(!((event = nextToken()) == 3&&name.startsWith("account-list"))&&event!= 1){            	        		 
                    	        if(event== 2&&name.startsWith("account")){
                    	        	TransactionRecord t = new TransactionRecord();
                    	        	WalletMidlet.history.addElement(t);
                    	        	while((event!= 3|| !name.startsWith("account"))&&event!= 1){
                    	        		if(event== 2&&"id".equals(name)){
                                			event = nextToken();
                                			t.serial =Long.parseLong(getText());
                                		}
                    	        		if(event== 2&&"term-ransaction".equals(name)){
                                			event = nextToken();
                                			t.timestamp =Long.parseLong(getText());
                                		}
                    	        		if(event== 2&&"amount".equals(name)){
                                			event = nextToken();
                                			t.amount =getText();
                                		}
                    	        		if(event== 2&&"bill-date".equals(name)){
                                			event = nextToken();
                                			t.createdAt =getText();
                                		}
                    	        		if(event== 2&&"comment".equals(name)){
                                			event = nextToken();
                                			t.comment =getText();
                                		}
                    	        		if(event== 2&&"status".equals(name)){
                                			event = nextToken();
                                			t.status =Integer.parseInt(getText());
                                		}
                    	        		// This test matches when name is a leading part of "from",
                    	        		// such as "from" itself. Inside it, a tag whose name is a
                    	        		// leading part of "trm-id" sets payee, until the matching
                    	        		// end tag.
                    	        		if(event== 2&&"from".startsWith(name)){
                    	        			while((event!= 3|| !"from".startsWith(name))&&event!= 1){
                    	        				if(event== 2&&"trm-id".startsWith(name)){
                                            		event = nextToken();
                                            		t.payee =getText();
                                            	}
                    	        				event = nextToken();
                    	        			}
                    	        		}
                    	        		event = nextToken();
                    	        	}
                    	        }                    	     
            	        	 }
                    }
                    else if ((event == 2 && name.startsWith("result-code")) && 30 == mode) {                    	   
            	        // Mode 30: code "0" appends currentPayment to the bill list and saves the
            	        // list; any other code keeps the list and sets the error message.
            	        event = nextToken();
            	        String errCode = getText().trim();
            	        if (errCode.equals("0")) {
	        	            WalletMidlet.billStore.billsList.addElement(WalletMidlet.currentPayment);
	        	            WalletMidlet.billStore.requestSave();   
	        	            pr="Счет отправлен!";
            	        }else pr="Неверные реквизиты!";
            	        continue;
                    }
                    else if (33 == mode&&2 == event&&"bill".equals(name)) {
            	        // Mode 33: the bill whose timestamp equals the id attribute takes the
            	        // status attribute; only the first match is changed.
            	        Hashtable t2= new Hashtable();                    	        	
            	        for (int i = 0; i < attributeCount; i++) {
            	        	t2.put(getAttributeName(i), getAttributeValue(i));                    	        		                	        		
            	        }
            	        long num=Long.parseLong((String) t2.get("id"));
            	        int st=Integer.parseInt((String) t2.get("status"));
            	        for (int i = 0; i < WalletMidlet.billStore.billsList.size(); i++) {
            	        	TransactionRecord t=(TransactionRecord)WalletMidlet.billStore.billsList.elementAt(i);
              	        	if (t.timestamp == num) {
              	        		t.status=st; 
              	        		break;
              	        	}
              	        }
            	        continue;
                    } else if (event == 2 && name.startsWith("result-code")) {
                        // Remaining modes map any result-code text to its message.
                        event = nextToken();
                        pr = "" + WalletMidlet.errorMessages.get(getText());
                    }
                } else  
                	running = false;
            }catch(Exception e){}
        }
        // After the read loop, each mode finishes with its own saves.
        switch (mode) {
        	case 10:
				int count = 0;
				int c = 0;
				// Entries with status 1 or 2 move from the outbox to history. i is stepped back
				// after each removal so the next entry is not skipped. c counts the entries left
				// behind.
				for (int i = 0; i < WalletMidlet.paymentQueue.queuedPayments.size(); i++) {
					if(((CatalogEntry)WalletMidlet.paymentQueue.queuedPayments.elementAt(i)).status==2||((CatalogEntry)WalletMidlet.paymentQueue.queuedPayments.elementAt(i)).status==1){
						WalletMidlet.paymentHistory.payments.addElement(WalletMidlet.paymentQueue.queuedPayments.elementAt(i));
						WalletMidlet.paymentQueue.queuedPayments.removeElementAt(i--);
						count++;
					}
					else c++;
				}
				WalletMidlet.paymentQueue.requestSave();
				WalletMidlet.paymentHistory.requestSave();
					// With useSms "0" and exactly one entry sent, the message names that
					// entry. Otherwise it reports count out of the total, for example 2 of 5 when
					// three stay queued.
					if("0".equals(WalletMidlet.profile.useSms)&&count==1){
						try {							
							pr = "Платеж на "+((CatalogEntry)WalletMidlet.paymentHistory.payments.lastElement()).name+" отправлен";
						}catch (Throwable e) {
							pr = "Отправлено "+count+" платежей из "+(c+count);
						}
					}else pr = "Отправлено "+count+" платежей из "+(c+count);	            	   
                break;            	
            // Mode 17 saves the rebuilt provider store.
            case 17:
            	WalletMidlet.providerStore.requestSave();
				break;
            // Mode 33 saves the bills and, having no break, continues into the mode 110 step,
            // which saves history and sets the status message.
            case 33:
            	WalletMidlet.billStore.requestSave();
            case 110:
            	WalletMidlet.paymentHistory.requestSave();
            	pr="Статусы обновлены";
            	break;
        }
    }
    
    /**
     * The mode fixes which elements processResponse handles for this instance.
     */
    public XmlTokenParser(int mode) {
        this.mode=mode;
    }
    
    /**
     * Decodes the bytes as UTF-8, parses them and returns the message left in pr.
     */
    public final String parseResponse(byte[] response) {
        try {
            ByteArrayInputStream bais = new ByteArrayInputStream(response);
            setInput(new InputStreamReader(bais, "UTF-8"));
        } catch (Exception e1) {                                       
    	}
        processResponse();
        
        return pr;
    }
    
    /**
     * Returns arr itself when it already has desired slots. Otherwise it returns a copy 16 slots
     * larger than needed; for example length 16 and desired 20 give length 36.
     */
    private static String[] growArray(String[] arr, int desired) {
        if (arr.length >= desired)
            return arr;
        String[] result = new String[desired + 0x10];
        System.arraycopy(arr, 0, result, 0, arr.length);
        return result;
    }
    
    /**
     * Reads one raw token and sets eventType: 1 end of input, 2 start tag, 3 end tag, 4 text, 6
     * entity reference, 7 whitespace-only text outside any element, 9 end tag matching no open
     * element, 999 a skipped "<!" declaration. nextToken folds these into 1 to 4.
     */
    private void parseNext() throws IOException {
    	if (eventType == 3)
    		depth--;
    	for (;;) {
    		// attributeCount -1 marks that the current token has no attributes until readStartTag
    		// sets it.
    		attributeCount = -1;
    		if (degenerate) {
    			degenerate = false;
    			eventType = 3;
    			return;
    		}
    		
    		namespace = null;
    		name = null;
    		prefix = null;
    		eventType = readTokenType();
    		switch (eventType) {
    			case 1:
    				return;
    			case 2:
    				readStartTag(false);
    				return;
    			case 3:
    				readEndTag();
    				return;
    			case 4:
    				// Text runs to the next '<'. With captureName false, as nextToken sets it,
    				// entity references inside the text are resolved.
    				readValue(0x3c, !captureName);
    				if (depth == 0 && onlyWhitespace)
    					eventType = 7;
    				return;
    			case 6:
    				readEntity();
    				return;
    			case 999:
    				// a comment, doctype or CDATA section is skipped up to its '>'
    				for (int ch = readChar(); ch != 62 && ch != -1; ch = readChar());
    				return;
    		}
    	}
    }
    
    /**
     * Consumes "</", the name, any whitespace and the closing '>'. The name is compared with the
     * innermost open element; if it differs, lower levels are searched ignoring case, and if none
     * matches the token becomes type 9, which nextToken skips. With a and b open, "</B>" matches
     * the b level and is reported as b, because the reported names always come from the innermost
     * level.
     */
    private void readEndTag() throws IOException {
        skipChar();
        skipChar();
        name = readName();
        skipWhitespace();
        skipChar();
        int sp = (depth - 0x1) << 2;
        if (depth == 0) {
            eventType = 9;
            return;
        }
        if (!name.equals(names[sp + 3])) {
            int pos = sp;
            while (pos >= 0 && !name.toLowerCase().equals(names[pos + 3].toLowerCase())) {
                unwindCount++;
                pos -= 0x4;
            }
            if (pos < 0) {
                unwindCount = 0;
                eventType = 9;
                return;
            }
        }
        prefix = names[sp];
        namespace = names[sp + 1];
        name = names[sp + 2];
    }
    
    /**
     * Classifies the next token from one or two characters of look-ahead without consuming them:
     * end of input gives 1, '&' gives 6, "<!" gives 999, "</" gives 3, any other '<' gives 2 and
     * anything else gives 4.
     */
    private int readTokenType() throws IOException {
        int ch = peekChar(0);
        switch (ch) {
            case -1:
                return 1;
            case 38:
                return 6;
            case 60:
                switch (peekChar(1)) {
                    case 33:
                        return 999;
                    case 47:
                        return 3;
                    default:
                        return 2;
                }
            default:
                return 4;
        }
    }
    
    /**
     * Returns the text appended since pos.
     */
    private String textFrom(int pos) {
        return new String(textBuffer, pos, textPos - pos);
    }
    
    /**
     * Appends one character and grows the buffer to four thirds plus four when it is full, for
     * example from 128 to 174; any character above 32 clears onlyWhitespace.
     */
    private void appendChar(int c) {
        onlyWhitespace &= c <= 32;
        if (textPos == textBuffer.length) {
            char[] bigger = new char[textPos * 4 / 3 + 0x4];
            System.arraycopy(textBuffer, 0, bigger, 0, textPos);
            textBuffer = bigger;
        }
        textBuffer[textPos++] = (char) c;
    }
    
    /**
     * Reads a start tag; with check false it first skips the '<'. Attributes are read until '/',
     * '>' or end of input, and at end of input it returns without pushing the element. An
     * attribute with no '=' gets the value "1", a quoted value ends at the same quote and an
     * unquoted one at whitespace or '>'. A '/' marks the tag as self-closing and consumes up to
     * its '>'.
     */
    private void readStartTag(boolean check) throws IOException {
        if (!check)
            skipChar();
        name = readName();
        attributeCount = 0;
        for (;;) {
            skipWhitespace();
            int ch = peekChar(0);
            if (ch == 47) {
                degenerate = true;
                skipChar();
                skipWhitespace();
                skipChar();
                break;
            }

            if (ch == 62 && !check) {
                skipChar();
                break;
            }

            if (ch == -1)
                return;

            String attrName = readName();
            if (attrName.length() == 0)
                break;
            
            // The base index is the attribute number times four, so the third attribute uses slots
            // 8 to 11.
            int i = attributeCount++ << 2;
            attributes = growArray(attributes, i + 4);
            attributes[i++] = "";
            attributes[i++] = null;
            attributes[i++] = attrName;
            skipWhitespace();
            if (peekChar(0) != 61) {
                attributes[i] = "1";
                continue;
            }
            skipChar();
            skipWhitespace();
            ch = peekChar(0);
            int delimiter = ch != 34 && ch != 39 ? 0x20 : readChar();
            int p = textPos;
            readValue(delimiter, true);
            attributes[i] = textFrom(p);
            // Resetting textPos drops the value from the shared buffer so it does not become part
            // of the next text token.
            textPos = p;
            if (delimiter != 0x20)
                skipChar();
        }
        // sp is the old depth times four. depth rises before namespaces grows, so namespaces
        // always has a slot for the new level.
        int sp = depth++ << 2;
        names = growArray(names, sp + 4);
        names[sp + 3] = name;
        if (depth >= namespaces.length) {
            int[] bigger = new int[depth + 0x4];
            System.arraycopy(namespaces, 0, bigger, 0, namespaces.length);
            namespaces = bigger;
        }
        namespaces[depth] = namespaces[depth - 0x1];
        prefix = "";
        names[sp] = prefix;
        names[sp + 1] = namespace;
        names[sp + 2] = name;
    }
    
    /**
     * Consumes the '&' and the name up to ';'. A character below 128 that is not a letter, digit,
     * '_', '-' or '#' ends the name early: that character is appended, and the name read so far
     * stays in the text without its '&'. "#65" and "#x41" both append code 65; a known name
     * appends its replacement, and an unknown one appends nothing and sets entityUnknown.
     */
    private final void readEntity() throws IOException {
        int pos = textPos;
        skipChar();
        for (;;) {
            int ch = readChar();
            if (ch == 0x3b)
                break;
            if (ch < 128 && (ch < 48 || ch > 57) && (ch < 97 || ch > 122) && (ch < 65 || ch > 90) && ch != 95 && ch != 45 && ch != 35) {
                if (ch != -1)
                    appendChar(ch);
                return;
            }
            appendChar(ch);
        }
        String code = textFrom(pos);
        textPos = pos;
        if (captureName && eventType == 6)
            name = code;
        if (code.charAt(0) == '#') {
            int c = code.charAt(1) == 'x' ? Integer.parseInt(code.substring(2), 0x10) : Integer.parseInt(code.substring(1));
            appendChar(c);
            return;
        }
        String result = (String) entities.get(code);
        entityUnknown = result == null;
        if (entityUnknown)
            return;
        for (int i = 0; i < result.length(); i++)
            appendChar(result.charAt(i));
    }
    
    /**
     * Appends characters until end of input or the delimiter, which is left unread. Delimiter 0x20
     * stands for an unquoted value, which also ends at any whitespace or '>'. With resolveEntities
     * false, an '&' also ends the value.
     */
    private final void readValue(int delimiter, boolean resolveEntities) throws IOException {
        for (;;) {
            int next = peekChar(0);
            if (next == -1 || next == delimiter)
                return;
            if (delimiter == 0x20) {
                if (next <= 0x20)
                    return;
                if (next == 62)
                    return;
            }
            if (next == 38) {
                if (!resolveEntities)
                    return;
                readEntity();
            } else if (next == 10 && eventType == 2) {
                // line breaks inside a tag become spaces
                readChar();
                appendChar(0x20);
            } else
                appendChar(readChar());
        }
    }
    
    private final void skipChar() throws IOException {
        readChar();
    }
    
    /**
     * Takes the first look-ahead character. When none is buffered, peekChar loads one; otherwise
     * the second slot moves into the first. In both cases the count drops by one.
     */
    private final int readChar() throws IOException {
        int result;
        if (pushbackCount == 0)
            result = peekChar(0);
        else {
            result = pushback[0];
            pushback[0] = pushback[1];
        }
        pushbackCount--;
        return result;
    }
    
    /**
     * Returns the look-ahead character at pos (0 or 1) and reads input until pos is covered. CR
     * becomes LF and the LF of CR LF is dropped, so "a\r\nb" gives a, LF, b. End of input is
     * returned as -1.
     */
    private final int peekChar(int pos) throws IOException {
        while (pos >= pushbackCount) {
            int avail;
            if (buffer.length <= 1)
                avail = reader.read();
            else {
                if (bufferPos < bufferLimit) {
                    avail = buffer[bufferPos++];
                } else {
                    bufferLimit = reader.read(buffer, 0, buffer.length);
                    avail = bufferLimit <= 0 ? -1 : buffer[0];
                    bufferPos = 1;
                }
            }
            if (avail == 13) {
                lastWasCr = true;
                pushback[pushbackCount++] = 10;
            } else {
                if (avail != 10 || !lastWasCr)
                    pushback[pushbackCount++] = avail;
                lastWasCr = false;
            }
        }
        return pushback[pos];
    }
    
    /**
     * Reads a name. The first character is taken whatever it is; after it come letters, digits,
     * '_', '-', ':', '.' and any code of 183 or more. The name is removed from the shared buffer
     * before it is returned.
     */
    private final String readName() throws IOException {
        int pos = textPos;
        int ch = peekChar(0);
        for (;;) {
            appendChar(readChar());
            ch = peekChar(0);
            if ((ch < 97 || ch > 122) && (ch < 65 || ch > 90) && (ch < 48 || ch > 57) && ch != 95 && ch != 45 && ch != 58 && ch != 46 && ch < 183)
                break;
        }
        String result = textFrom(pos);
        textPos = pos;
        return result;
    }
    
    /**
     * Consumes characters up to 32 (space and control characters) until another character or end
     * of input.
     */
    private final void skipWhitespace() throws IOException {
        for (;;) {
            int ch = peekChar(0);
            if (ch > 0x20 || ch == -1)
                return;
            readChar();
        }
    }
    
    /**
     * Resets the tokenizer for a new reader and installs the five predefined XML entities; a null
     * reader only clears the token state.
     */
    private void setInput(Reader in) {
        reader = in;
        eventType = 0;
        name = null;
        prefix = null;
        degenerate = false;
        attributeCount = -1;
        if (in == null)
            return;
        bufferPos = 0;
        bufferLimit = 0;
        pushbackCount = 0;
        depth = 0;
        entities = new Hashtable();
        entities.put("amp", "&");
        entities.put("apos", "'");
        entities.put("gt", ">");
        entities.put("lt", "<");
        entities.put("quot", "\"");
    }
    
    /**
     * Returns null for token types below 4, that is end of input, start and end tags, and before
     * the first token; otherwise returns all text collected since nextToken began.
     */
    private String getText() {
        if (eventType < 4 || eventType == 6 && entityUnknown)
            return null;
        return textFrom(0);
    }
    
    /**
     * Slot 2 of the attribute's four. Any index at or above attributeCount throws, and while
     * attributeCount is -1 every index does.
     */
    private String getAttributeName(int index) {
        if (index >= attributeCount)
            throw new IndexOutOfBoundsException();
        return attributes[(index << 2) + 2];
    }
    
    /**
     * Slot 3 of the attribute's four holds the value, with the same bounds rule as the name.
     */
    private String getAttributeValue(int index) {
        if (index >= attributeCount)
            throw new IndexOutOfBoundsException();
        return attributes[(index << 2) + 3];
    }
    
    /**
     * Returns the next token and merges runs of tokens. It keeps calling parseNext while only
     * skipped types (7, 9, 999) were seen, or while text or entities were seen and the next token
     * is again text, an entity or "<!". The lowest type wins and an entity counts as text, so
     * "a&amp;b" comes back as one text token "a&b".
     */
    private int nextToken() throws IOException {
        textPos = 0;
        onlyWhitespace = true;
        int minType = 9999;
        captureName = false;
        do {
            parseNext();
            if (eventType < minType)
                minType = eventType;
        } while (minType > 6 || minType >= 4 && readTokenType() >= 4);
        
        eventType = minType;
        if (eventType > 4)
            eventType = 4;
        return eventType;
    }
}
