-- WmEDIforTN tables. The names of the unique indexes are matched in the database's
-- error messages (EnvDBOps, XRefDBOps, CntrlNumDBOps.isPKViolation, QualInfoDBOps).
CREATE TABLE EDIEnvelope (
  EnvelopeID    VARCHAR(24)  NOT NULL,
  SenderID      VARCHAR(128) NOT NULL,
  SenderQual    VARCHAR(32)  NOT NULL,
  ReceiverID    VARCHAR(128) NOT NULL,
  ReceiverQual  VARCHAR(32)  NOT NULL,
  CONSTRAINT PK_EDIENVELOPE PRIMARY KEY (EnvelopeID)
);
CREATE UNIQUE INDEX "idx_EDIENVELOPE" ON EDIEnvelope (SenderID, SenderQual, ReceiverID, ReceiverQual);

CREATE TABLE EDIEnvelopeInfo (
  EnvelopeID      VARCHAR(24) NOT NULL,
  ProductionMode  INT         NOT NULL,
  InbndInfo       BLOB,
  OutbndInfo      BLOB,
  CONSTRAINT PK_EDIENVELOPEINFO PRIMARY KEY (EnvelopeID, ProductionMode),
  CONSTRAINT FK_EDIENVINFO_ENV FOREIGN KEY (EnvelopeID) REFERENCES EDIEnvelope (EnvelopeID)
);

CREATE TABLE EDIGroup (
  GroupSenderID      VARCHAR(128) NOT NULL,
  GroupSenderQual    VARCHAR(32)  NOT NULL,
  GroupReceiverID    VARCHAR(128) NOT NULL,
  GroupReceiverQual  VARCHAR(32)  NOT NULL,
  GroupID            VARCHAR(24)  NOT NULL,
  EnvelopeID         VARCHAR(24)  NOT NULL,
  CONSTRAINT UQ_EDIGROUP_GROUPID UNIQUE (GroupID),
  CONSTRAINT FK_EDIGROUP_ENV FOREIGN KEY (EnvelopeID) REFERENCES EDIEnvelope (EnvelopeID)
);
CREATE UNIQUE INDEX PK_EDIGROUP ON EDIGroup (GroupSenderID, GroupSenderQual, GroupReceiverID, GroupReceiverQual);

CREATE TABLE EDIControlNumber (
  SenderID             VARCHAR(128)  NOT NULL,
  SenderQual           VARCHAR(32)   NOT NULL,
  ReceiverID           VARCHAR(128)  NOT NULL,
  ReceiverQual         VARCHAR(32)   NOT NULL,
  Standard             VARCHAR(32)   NOT NULL,
  ProductionMode       INT           NOT NULL,
  Version              VARCHAR(32)   NOT NULL,
  GroupType            VARCHAR(64)   NOT NULL,
  ControlNumber        DECIMAL(20,0) NOT NULL,
  ControlNumberCap     DECIMAL(20,0) NOT NULL,
  ControlNumberMin     DECIMAL(20,0) NOT NULL,
  ControlNumberInc     INT           NOT NULL,
  ControlNumberWindow  INT           NOT NULL,
  EDICtrlID            INT DEFAULT 0 NOT NULL
);
CREATE UNIQUE INDEX PK_EDICONTROLNUM ON EDIControlNumber
  (SenderID, SenderQual, ReceiverID, ReceiverQual, Standard, ProductionMode, Version, GroupType);

CREATE TABLE EDITracking (
  DocID             VARCHAR(24)  NOT NULL,
  DocTypeID         VARCHAR(24),
  SenderID          VARCHAR(128),
  ReceiverID        VARCHAR(128),
  EnvelopeID        VARCHAR(64),
  GroupID           VARCHAR(64),
  TransactionSetID  VARCHAR(64),
  GroupType         VARCHAR(64),
  GroupVersion      VARCHAR(32),
  FAStatus          INT          NOT NULL,
  DocTimestamp      TIMESTAMP    NOT NULL,
  FATimestamp       TIMESTAMP,
  RelatedDocID      VARCHAR(24),
  CONSTRAINT PK_EDITRACKING PRIMARY KEY (DocID)
);

CREATE TABLE EDI_QUALIFIER_INFO (
  MapId      VARCHAR(24) NOT NULL,
  IDType     INT         NOT NULL,
  Qualifier  VARCHAR(32) NOT NULL,
  CONSTRAINT PK_EDI_QUALIFIER_INFO PRIMARY KEY (MapId)
);
CREATE UNIQUE INDEX "idx_EdiQualTbl" ON EDI_QUALIFIER_INFO (Qualifier);

-- documents rejected for a duplicate (120), out-of-sequence (210) or FA-rejected (180) control number
CREATE TABLE EDIRejectedDoc (
  DocID   VARCHAR(24) NOT NULL,
  Status  INT         NOT NULL,
  Locked  INT         DEFAULT 0 NOT NULL,
  CONSTRAINT PK_EDIREJECTEDDOC PRIMARY KEY (DocID)
);
